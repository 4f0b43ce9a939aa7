/*
 * Builds an AlertDialog that lists links read from the links string array resource, each entry
 * split on a comma into the two arguments of a Link. The constructor runs init at once, which
 * builds the list, creates the dialog and sizes its window, so showDialog works right after
 * construction. A listener given to setOnLinkClickedListener is wrapped so that tapping a row
 * first reports the Link and then dismisses the dialog. The nested adapter binds titles and
 * forwards row clicks.
 */
package com.briralix.chris.concordian.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.entities.Link;

import java.util.ArrayList;

public class SelectLinkDialog extends AlertDialog.Builder {
    private final String TAG = SelectLinkDialog.class.getSimpleName();
    private RecyclerView recyclerView;
    private DialogAdapter adapter;
    private Dialog dialog;
    private Context context;

    public SelectLinkDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ArrayList<Link> getLinks() {
        ArrayList<Link> links = new ArrayList<>();
        String[] list = getContext().getResources().getStringArray(R.array.links);
        for (String str : list) {
            // A limit of -1 keeps trailing empty strings, so "Title," yields two parts with an
            // empty second one. An entry with no comma yields one part, and s[1] then throws
            // ArrayIndexOutOfBoundsException.
            String[] s = str.split(",", -1);
            Link link = new Link(s[0], s[1]);
            links.add(link);
        }
        return links;
    }

    public void init() {
        // The root is null because the dialog, not this call, supplies the parent for the content
        // view.
        View view = LayoutInflater.from(context).inflate(R.layout.select_link_layout, null, false);
        adapter = new DialogAdapter(context, getLinks());
        TextView title = view.findViewById(R.id.title);
        title.setText("Select Link");
        recyclerView = (RecyclerView) view.findViewById(R.id.select_link_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        setCancelable(true);
        setView(view);
        setNegativeButton(context.getString(R.string.dismiss), null);

        // create builds the dialog once here, so builder calls made after this point do not reach
        // the shown dialog.
        dialog = create();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Each call replaces the previous listener. A null listener still gets a wrapper, so tapping a
     * row still dismisses the dialog.
     */
    public void setOnLinkClickedListener(OnItemClick onItemClick) {
        if (adapter != null)
            adapter.setOnClickListener(new OnItemClick() {
                @Override
                public void clicked(Link link) {
                    if (onItemClick != null)
                        onItemClick.clicked(link);
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
    }

    public static class DialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private ArrayList<Link> links;
        private OnItemClick listener;

        public DialogAdapter(Context context, ArrayList<Link> links) {
            this.context = context;
            this.links = links;
        }

        public void setOnClickListener(OnItemClick listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.select_link_list_layout, parent, false);
            return new ListItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The link is final so the click listener below captures this row's link. The listener
            // is reset on every bind because recycled holders would otherwise report a previous
            // row.
            final Link link = links.get(position);
            if (holder instanceof ListItem) {
                ListItem item = (ListItem) holder;
                item.textView.setText(link.getTitle());
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.clicked(link);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the list given to the constructor, which the adapter keeps by
            // reference.
            return links.size();
        }

        public class ListItem extends RecyclerView.ViewHolder {
            TextView textView;

            public ListItem(View view) {
                super(view);
                textView = (TextView) view.findViewById(R.id.link_text);
            }
        }
    }

    /**
     * A callback that receives the Link the user tapped.
     */
    public interface OnItemClick {
        void clicked(Link link);
    }
}
