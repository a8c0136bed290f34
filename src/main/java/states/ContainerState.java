package states;

/**
 * How far the order content on the crew screen is opened, from collapsed to full screen.
 */
public enum ContainerState {
    /**
     * Only the header of the content shows above the map.
     */
    COLLAPSED,
    /**
     * The content is pulled up over the map.
     */
    EXPANDED,
    /**
     * Crew choice: the crew pager is shown.
     */
    SELECTION,
    /**
     * The order status panel sits under the content.
     */
    STATUS,
    /**
     * The content fills the screen.
     */
    MAXIMIZED
}
