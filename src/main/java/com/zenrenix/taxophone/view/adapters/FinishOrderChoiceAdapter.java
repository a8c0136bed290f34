package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback choices of the finish screen (answers or feedback requirements), one icon and
 * title each; a tap reports the choice's position. Chosen ones show fully, the others faded.
 */
public class FinishOrderChoiceAdapter extends RecyclerView.Adapter<FinishOrderChoiceAdapter.ChoiceHolder> {

    /** Reports the tapped choice by its position. */
    public interface ChoiceListener {
        void onChoiceClicked(int position);
    }

    private final Context context;
    private List<ChoiceItem> items = new ArrayList<>();
    private boolean neutralMode;
    private ChoiceListener listener;

    public FinishOrderChoiceAdapter(Context context) {
        this.context = context;
    }

    /** A null list shows no choices. */
    public void setItems(List items) {
        this.items = items != null ? new ArrayList<ChoiceItem>(items) : new ArrayList<>();
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    /** In neutral mode (three stars) the choices are not coloured as praise or complaint. */
    public void setNeutralMode(boolean neutralMode) {
        this.neutralMode = neutralMode;
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ChoiceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        ChoiceItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.getName() != null ? item.getName() : item.getTitle() != 0 ? context.getString(item.getTitle()) : "");
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
        view.setSelected(item.isSelected());
        view.setActivated(!neutralMode);
        view.setAlpha(item.isSelected() ? 1.0f : 0.5f);
        view.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) {
                listener.onChoiceClicked(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ChoiceHolder extends RecyclerView.ViewHolder {
        ChoiceHolder(TextView view) {
            super(view);
        }
    }

    /** One choice: an icon and either a title resource (an answer) or a name (a requirement). */
    public static class ChoiceItem {
        private final int icon;
        private final int title;
        private final String name;
        private boolean selected;

        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            this.name = null;
        }

        public ChoiceItem(int icon, String name) {
            this.icon = icon;
            this.title = 0;
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        /** The answer's title resource; 0 for a requirement. */
        public int getTitle() {
            return title;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
