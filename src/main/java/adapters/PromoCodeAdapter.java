/*
 * Lists promo codes as cards showing the code, an optional expiry line, a value, a remaining-uses
 * counter and a tinted icon. The card whose code matches the referral code from MapConfig (the
 * session referral, or else the pending one) gets the selected background. Rows fade in the first
 * time a position beyond the highest one already shown is bound. Clicks report the row position
 * through the base adapter's helper.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.utils.BitmapUtils;

import config.MapConfig;

import base.AdapterBase;

import java.util.List;

public class PromoCodeAdapter extends AdapterBase {

    private final Context context;
    /**
     * Null until setPromoCodes is called; package-private.
     */
    List<PromoCode> promoCodes = null;
    /**
     * The highest position already faded in; -1 lets row 0 animate. Nothing in setPromoCodes
     * resets it.
     */
    private int lastAnimatedPosition = -1;

    public PromoCodeAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (promoCodes != null) return promoCodes.size();
        else return 0;
    }

    private void animateItemIn(View view, int position){
        // Only positions beyond the highest animated one fade in. Example: rows 0–4 shown sets it
        // to 4, binding row 5 fades it in, and scrolling back to row 2 shows it without a fade.
        if (position > this.lastAnimatedPosition) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(350).start();
            this.lastAnimatedPosition = position;
        }
    }

    public void bindPromoCode(PromoCodeViewHolder itemHolder, int position){
        // An empty or missing list binds nothing.
        if ((promoCodes == null) || (promoCodes.isEmpty())) return;
        itemHolder.bind(promoCodes.get(position), position);
        // The fade runs after bind, so the row's content is already set when it appears.
        animateItemIn(((PromoCodeViewHolder) itemHolder).itemView, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        bindPromoCode((PromoCodeViewHolder) itemHolder, position);
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promocode, parent, false);
        return new PromoCodeViewHolder(view);
    }

    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        private final View background;
        private final TextView codeText;
        private final TextView until;
        private final TextView value;
        private final TextView counter;
        private final TextView codePlaceholder;
        private final TextView valueLabel;
        private final ImageView icon;
        private final ViewGroup rootView;

        public PromoCodeViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            background = itemView.findViewById(R.id.promo_code_background);
            codeText = itemView.findViewById(R.id.promo_code);
            codePlaceholder = itemView.findViewById(R.id.promo_code_placeholder);
            icon = itemView.findViewById(R.id.promo_code_icon);
            value = itemView.findViewById(R.id.promo_value);
            valueLabel = itemView.findViewById(R.id.promo_value_label);
            until = itemView.findViewById(R.id.promo_until);
            counter = itemView.findViewById(R.id.promo_counter);
        }

        void bind(PromoCode promoCode, int position){
            if (promoCode == null) return;
            // The session referral wins; the pending referral is used only when the session one is
            // null or empty.
            String defaultRefCode = MapConfig.getInstance().getSessionReferral();
            if ((defaultRefCode == null) || (defaultRefCode.isEmpty())){
                defaultRefCode = MapConfig.getInstance().getPendingReferral();
            }
            setItemClickListener(rootView, position);
            Drawable drawable = BitmapUtils.getDrawableWithColor(context, R.drawable.icon_referral_code, R.color.accent);
            icon.setImageDrawable(drawable);
            // A null, empty or "0" value counts as no value.
            if ((promoCode.getValue() == null) || (promoCode.getValue().isEmpty()) || (promoCode.getValue().equals("0"))){
                if (promoCode.getKind().equals("referral")){
                    // Referral codes show the configured bonus truncated to an int, so 150.75
                    // shows as "150".
                    double referralBonus = MapConfig.getInstance().getReferralBonus();
                    value.setText(String.valueOf((int)referralBonus));
                    value.setVisibility(View.VISIBLE);
                    valueLabel.setVisibility(View.VISIBLE);
                }
                else {
                    value.setText(null);
                    // INVISIBLE keeps the value's space, so the card layout does not shift between
                    // rows.
                    value.setVisibility(View.INVISIBLE);
                    valueLabel.setVisibility(View.INVISIBLE);
                }
            }
            else {
                value.setText(promoCode.getValue());
                value.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.VISIBLE);
            }
            // With an expiry string, the code goes in the main text above the until line. Without
            // one, the code goes in the placeholder, and the main text and until line stay visible
            // but empty.
            if (!TextUtils.isEmpty(promoCode.getUntilString())){
                codeText.setText(promoCode.getCode());
                until.setText(promoCode.getUntilString());
                codeText.setVisibility(View.VISIBLE);
                until.setVisibility(View.VISIBLE);
                codePlaceholder.setText(null);
                codePlaceholder.setVisibility(View.GONE);
            }
            else{
                codePlaceholder.setText(promoCode.getCode());
                codePlaceholder.setVisibility(View.VISIBLE);
                codeText.setText(null);
                until.setText(null);
                codeText.setVisibility(View.VISIBLE);
                until.setVisibility(View.VISIBLE);
            }
            // The counter is shown only for a positive remaining count; otherwise it keeps its
            // space but stays empty.
            if (promoCode.getLeft() > 0){
                counter.setText(promoCode.getLeftString());
                counter.setVisibility(View.VISIBLE);
            }
            else{
                counter.setText(null);
                counter.setVisibility(View.INVISIBLE);
            }
            valueLabel.setText(R.string.promocode_value_lable);
            // Compared ignoring case, so the referral code "ABC" highlights a promo code "abc".
            if (defaultRefCode.equalsIgnoreCase(promoCode.getCode())){
                background.setBackgroundResource(R.drawable.code_rounded_corners_background);
            } else {
                background.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
            }
        }
    }
}
