package de.cm.osm2po.routing;

/**
 * Answer of the SOAP method findRoute: the route's segments, or an error number and message.
 */
public class RoutingResult {

    private RoutingResultSegment[] route;
    private int errorLevel;
    private String errorMessage;

    public RoutingResult() {
    }

    public RoutingResultSegment[] getRoute() {
        return route;
    }

    public void setRoute(RoutingResultSegment[] route) {
        this.route = route;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
