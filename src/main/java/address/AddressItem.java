package address;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.Locale;

/**
 * An address as a row shows it: a title with a subtitle under it, or, for a favourite, the name
 * the user gave it with the address under the name. An address known only by its coordinates is
 * titled with a label (setOnlyCoordinatesLabel) and subtitled with the coordinates.
 */
public class AddressItem {

    /**
     * What a geocoder result stands for.
     */
    public enum AddressKind {
        HOUSE,
        STREET,
        POINT,
        CITY,
        OTHER
    }

    protected String title;
    protected String subtitle;
    protected String city;
    /**
     * The favourite's name; null for an address that is not a favourite.
     */
    protected String name;
    protected AddressKind type;
    protected double latitude;
    protected double longitude;
    private String onlyCoordinatesLabel;

    protected AddressItem() {
    }

    /**
     * The order address's title, with its city as the subtitle.
     */
    public AddressItem(AddressBeforeCreating address) {
        this.title = address.getTitle();
        this.city = address.getCity();
        this.subtitle = address.getCity();
        this.name = address.getName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The label set for a coordinates-only address in place of its missing title.
     */
    public String getTitle() {
        if (isOnlyCoordinates() && onlyCoordinatesLabel != null) {
            return onlyCoordinatesLabel;
        }
        return title;
    }

    /**
     * A coordinates-only address is subtitled with its coordinates, five decimals each.
     */
    public String getSubtitle() {
        if (isOnlyCoordinates()) {
            return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
        }
        return subtitle;
    }

    /**
     * Under a favourite's name: its address, or the city when the address reads the same as the
     * name. Null when there is neither.
     */
    public String getSubtitleForFavorite() {
        if (!TextUtils.isEmpty(title) && !title.equals(name)) {
            return title;
        }
        return TextUtils.isEmpty(city) ? null : city;
    }

    /**
     * No title, but coordinates.
     */
    public boolean isOnlyCoordinates() {
        return TextUtils.isEmpty(title) && latitude != 0.0 && longitude != 0.0;
    }

    public void setOnlyCoordinatesLabel(String onlyCoordinatesLabel) {
        this.onlyCoordinatesLabel = onlyCoordinatesLabel;
    }

    /**
     * Null for an address that did not come from a geocoder, such as one from the history.
     */
    public AddressKind getType() {
        return type;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
