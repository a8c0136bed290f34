/*
 * Shows the selected history order on a map that lives only while the view is attached. Each
 * attach builds a fresh map through MapViewFactory, adds it to the container and then configures
 * it for driver-location markers without geocoding. Each detach stops, releases and cleans up the
 * map and drops the reference, so the next attach starts over. Touches from the touchable layer
 * are forwarded to the map container.
 */
package historyview

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import mapfactory.MapViewFactory
import history.HistoryProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import menu.BaseMenuView
import yf.MarkersDisplayingType

class OrderTrackView(context: Context) :
    BaseMenuView(context),
    MapViewTouchableLayer.TouchListener {

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout
    private var mapView: AbstractOrderMapView? = null


    init {
        initLayout()
    }


    private fun initLayout() {
        var layoutInflater: LayoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.orders_history_track_view, this, true)

        bindViews()
    }

    private fun setupMap() {
        val factory = MapViewFactory()
        // The factory may return null; then no map is added and configureMap does nothing.
        val map = factory.create(context, null)

        map?.let {
            val standardPadding = TaxophoneApplication.instance().resources.getDimension(R.dimen.standard_map_padding).toInt()
            it.setBottomPadding(standardPadding)
            // Coordinates correction turned on here is turned off again by configureMap when a
            // history item is selected.
            it.setShouldUseCoordinatesCorrection(true)
        }

        mapView = map

        map?.let {
            addToContainer(R.id.map_view_container, it)
        }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    override fun refreshContent() { }

    private fun configureMap() {
        if(mapView != null && HistoryProvider.getInstance().getSelectedItem() != null) {
            mapView!!.setShouldUseCoordinatesCorrection(false)
            mapView!!.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION)
            mapView!!.setCanGeocodeFromCurrentPosition(false)
            mapView!!.setCanGeocodeFromMapPosition(false)

            // Posting defers onVisibilityUpdated to a later turn of the view's message queue
            // instead of running it during attach.
            mapView!!.post { refreshMapAfterLayout(this@OrderTrackView) }
        }
    }

    private fun refreshMapAfterLayout(view: OrderTrackView) {
        view.mapView?.onVisibilityUpdated()
    }

    fun onMapTouchDown(event: MotionEvent?) { }

    /**
     * onMapTouchDown and onMapTouchUp are left empty; only this callback passes events on.
     */
    override fun onMapTouch(event: MotionEvent?) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    fun onMapTouchUp(event: MotionEvent?) { }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        setupMap()

        configureMap()
    }

    override fun onDetachedFromWindow() {
        mapView?.let {
            it.stopAnimation()
            it.releaseMap(true)
            it.cleanup()
            it.setListener(null)
        }

        mapView = null

        super.onDetachedFromWindow()
    }

}
