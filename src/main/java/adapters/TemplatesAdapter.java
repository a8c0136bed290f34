/*
 * Holds the answer texts of the chip row above the chat input. Each answer is bound into a
 * list_item_chat_template view, whose chat_template_text shows it. Every bound row and its
 * position are passed to AdapterBase's setupItemView.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import base.AdapterBase;

import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Ready answers shown as chips above the chat input; a click reports the answer's position.
 */
public class TemplatesAdapter extends AdapterBase {

    /**
     * Told the position of the clicked answer.
     */
    public interface Listener extends AdapterBase.OnItemClickListener {
    }

    /**
     * Final and owned by the adapter: setItems refills this list instead of keeping the caller's
     * list.
     */
    private final List<String> items = new ArrayList<>();

    /**
     * Does not call notifyDataSetChanged.
     */
    public void setItems(List<String> items) {
        // Replaces the answers with a copy of the given ones; null leaves the list empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_template, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TemplateViewHolder) holder).text.setText(items.get(position));
        // Called on each bind, because a recycled row can come back at a new position.
        setupItemView(holder.itemView, position);
    }

    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TemplateViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.chat_template_text);
        }
    }
}
