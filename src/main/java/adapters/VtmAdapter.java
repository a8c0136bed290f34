/*
 * Shows companies as cells with a name of up to three lines, a selected or unselected border, and
 * a logo loaded by Glide. Each bind shows a progress bar and hides the logo. The Glide listener
 * then hides the bar and shows the logo on success or failure, setting the launcher icon on
 * failure. setVtms replaces the list and redraws every cell.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.EllipsizedTextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import reporting.ErrorReporter;

import base.AdapterBase;

public class VtmAdapter extends AdapterBase {
  /**
   * Glide is given the application context, so its requests follow the application lifecycle
   * rather than that of a single screen.
   */
  private final Context context;
  private List vtms;
  /**
   * Pixel size used for both width and height in Glide's override; the int cast truncates, so 48.7
   * becomes 48.
   */
  private final int iconSize;

  public VtmAdapter() {
    int dimension =
        (int)
            TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
    this.iconSize = dimension;
    // Starting with an empty list makes getItemCount return 0 before setVtms is called; a later
    // null list is also counted as 0.
    this.vtms = new ArrayList<>();
    this.context = TaxophoneApplication.instance();
  }

  class VtmViewHolder extends RecyclerView.ViewHolder {
    private final ViewGroup container;
    private final ProgressBar loadWaitBar;
    private final ImageView logoView;
    private final EllipsizedTextView nameView;

    VtmViewHolder(View view) {
      super(view);
      container = view.findViewById(R.id.item_vtm_view);
      EllipsizedTextView ellipsizedTextView =
          (EllipsizedTextView) view.findViewById(R.id.item_vtm_name);
      nameView = ellipsizedTextView;
      ellipsizedTextView.setMaxLines(3);
      logoView = view.findViewById(R.id.item_vtm_logo);
      ProgressBar progressBar = view.findViewById(R.id.vtm_icon_load_wait_bar);
      loadWaitBar = progressBar;
    }

    /**
     * A new listener is made for each load and captures this holder's progress bar and logo view.
     */
    private RequestListener createImageListener() {
      return new RequestListener() {
        @Override
        public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
          loadWaitBar.setVisibility(View.GONE);
          logoView.setVisibility(View.VISIBLE);
          logoView.setImageResource(R.drawable.ic_launcher);
          // Returning false lets Glide go on with its own failure handling, including the error
          // drawable set in loadLogo.
          return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
          return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }

        public boolean onDrawableReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
          // Exceptions from the view updates are reported instead of being thrown inside Glide's
          // callback.
          try {
            loadWaitBar.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
          }
          // Returning false lets Glide put the drawable into the target, with the cross-fade.
          return false;
        }
      };
    }

    private void loadLogo(VtmInfo vtmInfo) {
      // A non-empty path loads the remote image, with the launcher icon as the error image.
      // Otherwise the launcher drawable is sent through the same pipeline, so the listener still
      // hides the progress bar. DiskCacheStrategy.NONE keeps images out of the disk cache.
      if (vtmInfo.getIconsPath() != null && !vtmInfo.getIconsPath().isEmpty()) {
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(vtmInfo.getIconsPath())
                .override(iconSize, iconSize)).listener(createImageListener())
            .diskCacheStrategy(DiskCacheStrategy.NONE)).fitCenter())
            .error(R.drawable.ic_launcher))
            .transition(DrawableTransitionOptions.withCrossFade(250))
            .into(logoView);
      } else {
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(
                androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                .override(iconSize, iconSize)).listener(createImageListener())
            .diskCacheStrategy(DiskCacheStrategy.NONE)).fitCenter()).transition(DrawableTransitionOptions.withCrossFade(250)).into(logoView);
      }
    }

    private void updateBackground(VtmInfo vtmInfo) {
      // Both branches set a background, so a recycled container never keeps the previous item's
      // selection border.
      if (vtmInfo.isSelected()) {
        container.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
      } else {
        container.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
      }
    }

    void bind(VtmInfo vtmInfo, int i) {
      nameView.setText(vtmInfo.getCompanyName());
      updateBackground(vtmInfo);
      // Visibility is set before loadLogo because Glide can call the listener synchronously when
      // the image is already in memory; setting it afterwards would hide a logo that has already
      // loaded.
      loadWaitBar.setVisibility(View.VISIBLE);
      logoView.setVisibility(View.INVISIBLE);
      loadLogo(vtmInfo);
      setupItemView(container, i);
    }
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public int getItemCount() {
    List list = this.vtms;
    if (list != null) {
      return list.size();
    }

    return 0;
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    bindItem((VtmViewHolder) holder, i);
  }

  public void bindItem(VtmViewHolder holder, int i) {
    // The adapter position indexes the list directly, and the element is cast to VtmInfo.
    holder.bind((VtmInfo) this.vtms.get(i), i);
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public VtmViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return new VtmViewHolder(LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.list_item_vtm, viewGroup, false));
  }

  public void setVtms(List list) {
    this.vtms = list;
    // Every cell is rebound after a replacement, since no per-item change information is kept.
    notifyDataSetChanged();
  }
}
