package app.pathfinder;

import midp.PathfinderTest;

public class PathfinderCanvasTest extends PathfinderTest {
    public PathfinderCanvasTest() {
        super("app.pathfinder.MainMidlet", "canvas", "held=heldPiece next=nextPiece needed=passedCount result=endState"
                + " continue=continueOffset lit=placedCells balls=ballStates scroll=scrollPos");
    }
}
