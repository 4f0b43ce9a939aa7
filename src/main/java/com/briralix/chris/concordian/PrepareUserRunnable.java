/*
 * When run, calls the fragment's prepareUser(false) and then getAlertMessage, in that order.
 */
package com.briralix.chris.concordian;

class PrepareUserRunnable implements Runnable {
    final MenuFragment fragment;

    PrepareUserRunnable(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.prepareUser(false);
        this.fragment.getAlertMessage();
    }
}
