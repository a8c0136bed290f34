package states;

/**
 * The tabs of the crew list: crews nearest to the pickup point, the best rated, the favourites.
 */
public enum CrewListTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
