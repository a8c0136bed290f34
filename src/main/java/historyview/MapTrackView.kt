/*
 * Shows a recorded order track on a map inside a menu screen. It builds a fresh map each time the
 * view is attached to a window and tears it down on detach. At inflation, a touchable overlay is
 * bound, and the touch events it reports are re-dispatched into the map container. On attach, the
 * map is centred on the history provider's track centre, except with the vector provider, which
 * only gets a delayed visibility refresh. Nothing is positioned when no track is loaded.
 */
package historyview

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import history.HistoryProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import df.DistanceCalculator
import app.map.MapSettings
import menu.BaseMenuView
import mapfactory.MapViewFactory
import yf.MarkersDisplayingType

class MapTrackView(context: Context) : BaseMenuView(context), MapViewTouchableLayer.TouchListener {

    /**
     * Null until the view is attached and again after it is detached; every use goes through a
     * null check, so calls made while detached do nothing.
     */
    private var mapView: AbstractOrderMapView? = null
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
        setupTouchHandling()
    }

    private fun setupTouchHandling() {
        // Long presses are turned off while map interaction stays on, so only ordinary touches are
        // reported to onMapTouch.
        mapViewTouchableLayer.apply {
            setListener(this@MapTrackView)
            setMapUserInteractionEnabled(true)
            setLongPressable(false)
        }
    }

    private fun createMapView() {
        // The factory may return null; in that case nothing is added to the container and
        // initMapPosition returns early.
        mapView = MapViewFactory().create(context, null)?.apply {
            setBottomPadding(0)
            setShouldUseCoordinatesCorrection(false)
        }
        mapView?.let { addToContainer(R.id.map_view_container, it) }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    private fun initMapPosition() {
        val map = mapView ?: return
        if (HistoryProvider.getInstance().track == null) return
        if (MapSettings.getInstance().mapProvider != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
            val currentPosition = HistoryProvider.getInstance().trackCenter
            map.apply {
                setMarkersDisplayingType(MarkersDisplayingType.ORDERS_HISTORY)
                // The camera is moved without animation, and the visibility refresh is posted to
                // run later on the UI thread rather than during attach.
                setMapInitialPosition(currentPosition)
                moveCamera(currentPosition, false)
                post { refreshMapAfterLayout(this@MapTrackView) }
            }
        } else {
            // The vector 2GIS map is only refreshed after a short delay
            map.postDelayed({ refreshMapDelayed(this) }, 250)
        }
    }

    private fun refreshMapAfterLayout(view: MapTrackView) {
        view.mapView?.onVisibilityUpdated()
    }

    private fun refreshMapDelayed(view: MapTrackView) {
        view.mapView?.onVisibilityUpdated()
    }

    fun onUpdate() {}
    override fun onMapTouch(event: MotionEvent?) {
        // Touches reported by the overlay are re-dispatched to the container holding the map, so
        // the map view under the overlay receives them.
        mapViewContainer.dispatchTouchEvent(event)
    }

    fun onMapPress(event: MotionEvent?) {}
    fun onMapRelease(event: MotionEvent?) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMapView()
        initMapPosition()
    }

    override fun onDetachedFromWindow() {
        // Clearing the field after release makes the next attach build a new map instead of
        // reusing a released one.
        mapView?.apply {
            stopAnimation()
            releaseMap(true)
            cleanup()
            setListener(null)
        }
        mapView = null
        super.onDetachedFromWindow()
    }

    companion object
}
