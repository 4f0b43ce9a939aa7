package com.briralix.chris.concordian;

/**
 * Holds the listener interface that hosts of message screens implement.
 */
public class MessageFragment {
    /**
     * Implemented by the activity hosting a message screen, which receives the Uri.
     */
    public interface OnFragmentInteractionListener {
        void onMessageFragmentInteraction(android.net.Uri uri);
    }
}
