package favorites;

import java.util.ArrayList;

import addressmodels.FavoriteAddress;

/**
 * The client's favourite addresses, in the order the favourites screen lists them.
 */
public class FavoriteList extends ArrayList<FavoriteAddress> {
}
