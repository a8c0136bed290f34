/*
 * Shows pre-order time templates as chips. A selected template gets the selected chip background
 * and accent text color; an unselected one gets the unselected background and history text color.
 * The adapter keeps its own copy of the templates, and a chip click reports the row position
 * through the base adapter's click helper.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;

import base.AdapterBase;

import java.util.ArrayList;
import java.util.List;

public class PreOrderTemplateAdapter extends AdapterBase {

    /**
     * Created on the first setTemplates call; before that it is null and getItemCount reports 0.
     */
    private List<PreOrderTemplate> templates;

    @Override
    public int getItemCount() {
        if (templates != null){
            return templates.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public PreOrderTemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pre_order_template_layout, parent, false);
        return new PreOrderTemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        bindTemplate((PreOrderTemplateViewHolder) itemHolder, position);
    }

    public void bindTemplate(PreOrderTemplateViewHolder itemHolder, int position){
        // Reached only for positions within getItemCount, so the list is non-null here.
        itemHolder.bind(templates.get(position), position);
    }

    public void setTemplates(List<PreOrderTemplate> templates){
        if (this.templates == null){
            this.templates = new ArrayList<>();
        }
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not affect it. Null or empty input leaves it empty.
        this.templates.clear();
        if (templates != null && (!templates.isEmpty())) {
            this.templates.addAll(templates);
        }
    }

    public class PreOrderTemplateViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        public PreOrderTemplateViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.template_title);
        }

        void bind(PreOrderTemplate template, int position){
            // A null or incorrect template only blanks the text; a recycled holder keeps its
            // earlier background, color and click listener.
            if ((template == null) || (!template.isCorrect())){
                title.setText(null);
            }
            else{
                // Colors are resolved against the application instance rather than the row's
                // context.
                TaxophoneApplication app = TaxophoneApplication.instance();
                if (template.isSelected()){
                    title.setBackgroundResource(R.drawable.chip_selected_background);
                    title.setTextColor(ContextCompat.getColor(app, R.color.accent_button_text_color));
                }
                else{
                    title.setBackgroundResource(R.drawable.chip_unselected_background);
                    title.setTextColor(ContextCompat.getColor(app, R.color.order_history_text_color));
                }
                title.setText(template.getTimeString());
                // The click payload is the position at bind time.
                setItemClickListener(title, position);
            }
        }
    }

}
