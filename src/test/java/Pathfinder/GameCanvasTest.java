/*
 * Runs every shared Pathfinder test on Pathfinder.PathfinderMidlet, with its canvas read from the
 * field app and its held piece from nextTile.
 */
package Pathfinder;

import midp.PathfinderTest;

public class GameCanvasTest extends PathfinderTest {
    public GameCanvasTest() {
        super("Pathfinder.PathfinderMidlet", "app", "held=nextTile next=pendingTile needed=requiredBalls result=resultKind"
                + " continue=continueFlag lit=visited balls=ballPositions scroll=scrollLine");
    }
}
