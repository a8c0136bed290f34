package drivers;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import app.order.OrderController;
import io.reactivex.Single;
import settings.AppSettings;

/**
 * The driver's photo of the order's crew, for the full-screen photo view.
 */
public class DriverInfoProvider {

    /**
     * Given instead of a path when the driver has no photo.
     */
    public static final String NO_PHOTO = "No photo";

    private static DriverInfoProvider instance;

    public static synchronized DriverInfoProvider getInstance() {
        if (instance == null) {
            instance = new DriverInfoProvider();
        }
        return instance;
    }

    public boolean isDriverInfoEnabled() {
        return AppSettings.getInstance().isDriverPhotoEnabled();
    }

    /**
     * Loads the photo of the crew whose driver has the id (the active order's crew) and gives its
     * path, or NO_PHOTO.
     */
    public Single<String> loadDriverInfo(long driverId) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        CrewInfo crew = order != null ? order.getAssignedCrew() : null;
        if (crew == null || crew.getDriverId() != driverId) {
            return Single.just(NO_PHOTO);
        }
        return AppSettings.getInstance().loadCrewInfoPhoto(crew)
                .map(loaded -> loaded.getDriverPhoto() != null && !loaded.getDriverPhoto().isEmpty()
                        ? loaded.getDriverPhoto() : NO_PHOTO);
    }
}
