/*
 * Runs every shared Pathfinder test on app.pathfinder.MainMidlet, with its canvas in the field
 * canvas and the round's outcome read from endState.
 */
package app.pathfinder;

import midp.PathfinderTest;

public class PathfinderCanvasTest extends PathfinderTest {
    public PathfinderCanvasTest() {
        super("app.pathfinder.MainMidlet", "canvas", "held=heldPiece next=nextPiece needed=requiredBalls result=endState"
                + " continue=continueOffset lit=visited balls=ballPositions scroll=scrollPos");
    }
}
