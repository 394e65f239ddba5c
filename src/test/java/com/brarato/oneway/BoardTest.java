/*
 * Tests Board's text parser and the walker on it. parse reads a level from a string, and walk
 * parses ROAD afresh and steps through coordinate pairs, so every test starts from a new board.
 */
package com.brarato.oneway;

import static com.brarato.oneway.Board.Direction.DOWN;
import static com.brarato.oneway.Board.Direction.LEFT;
import static com.brarato.oneway.Board.Direction.RIGHT;
import static com.brarato.oneway.Board.Direction.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

public class BoardTest {

    /** Row 0 runs right from the start at (-1,0) to the end at (5,0); (4,0) also turns down through (4,1). */
    private static final String ROAD = "SIZE 5 5\nFT 0 0 LEFT RIGHT\nFT 1 0 LEFT RIGHT\nFT 2 0 LEFT RIGHT\n"
            + "FT 3 0 LEFT RIGHT\nFT 4 0 LEFT RIGHT\nFT 4 0 LEFT DOWN\nFT 4 1 UP LEFT\nFT 4 1 UP DOWN\n"
            + "START -1 0\nEND 5 0\n";

    private static Board parse(String text) throws IOException {
        return Board.parse(new BufferedReader(new StringReader(text)));
    }

    /**
     * xy holds x, y pairs in order, so its length must be even.
     */
    private static Board walk(int... xy) throws IOException {
        Board b = parse(ROAD);
        for (int i = 0; i < xy.length; i += 2) b.stepTo(xy[i], xy[i + 1]);
        return b;
    }

    @Test
    public void parseSkipsMalformedLinesAndReadsTheRest() throws IOException {
        // Every malformed line is skipped rather than fatal: SIZE 9 9 9, both odd BLOCK lines, the
        // doubled space in the second FT, END 5 0 0 and SHORTEST with two spaces are ignored. So
        // width stays 5, (1,0) gets no opening, the end is (5,0), moves is 7, and BLOCK 1 1 after
        // them still applies.
        Board b = parse("SIZE 5 5\nSIZE 9 9 9\nBLOCK  2 2\nBLOCK 3 3 3\nWALL 0 1\nFT 0 0 LEFT RIGHT\n"
                + "FT 1 0 LEFT  RIGHT\nSTART -1 0\nEND 5 0 0\nEND 5 0\nSHORTEST  9\nSHORTEST 7\nBLOCK 1 1\n");

        assertEquals(5, b.getWidth());
        assertEquals(Board.TileType.BLOCK, b.tileAt(1, 1).getType());
        assertNull(b.tileAt(1, 1).getSegment());
        assertEquals(Board.TileType.STREET, b.tileAt(2, 2).getType());
        assertEquals(Board.TileType.STREET, b.tileAt(3, 3).getType());
        assertTrue(b.tileAt(0, 0).hasOpening(LEFT, RIGHT));
        assertFalse(b.tileAt(1, 0).hasOpening(LEFT, RIGHT));
        assertEquals(new Position(5, 0), b.getEnd());
        assertEquals(7, b.getMoves());
        assertTrue(b.isAtStart());
        // With no well-formed SIZE line there is no board, and parse returns null.
        assertNull(parse("SIZE 5\nSIZE  5 5\n"));
    }

    @Test
    public void openingsLetTheWalkerThroughOneWayOnly() throws IOException {
        Board b = parse(ROAD);

        assertTrue(b.canMoveBetween(2, 0, 1, 0, LEFT));
        assertFalse(b.canMoveBetween(0, 0, 1, 0, RIGHT));
        assertFalse(b.canMoveBetween(2, 0, 1, 0, UP));
        assertTrue(b.canMoveBetween(4, 1, 4, 0, LEFT));
        assertFalse(b.canMoveBetween(4, 0, 4, 1, DOWN));
        assertTrue(b.canMoveBetween(0, 0, -1, 0, LEFT));
        // (0,1) is not beside the start at (-1,0), so that move is refused even with LEFT.
        assertFalse(b.canMoveBetween(0, 1, -1, 0, LEFT));
    }

    @Test
    public void theWalkerCannotLeaveTheEnd() throws IOException {
        // Once at the end, every way of moving on is refused: stepping back, entering another
        // segment, advancing straight and stepping forward.
        Board b = walk(0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
        assertTrue(b.canMoveTo(5, 0));
        b.stepTo(5, 0);

        assertTrue(b.isAtEnd());
        assertFalse(b.canMoveTo(4, 0));
        assertFalse(b.canMoveTo(5, 1));
        assertFalse(b.tryEnterSegment(b.tileAt(4, 0).getSegment()));
        assertFalse(b.advanceStraight());
        assertFalse(b.stepForward());
    }

    @Test
    public void theWalkerCannotCloseALoopInACrossing() throws IOException {
        Board b = walk(0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
        // From (4,0) the walker turns down to (4,1); its UP-LEFT opening still does not let it
        // reach (3,1), while straight on to (4,2) is allowed.
        assertTrue(b.canMoveTo(4, 1));
        b.stepTo(4, 1);

        assertTrue(b.tileAt(4, 1).hasOpening(UP, LEFT));
        assertFalse(b.canMoveTo(3, 1));
        assertTrue(b.canMoveTo(4, 2));
    }

    @Test
    public void undoSegmentStopsAtThePreviousStraightSegment() throws IOException {
        Board b = walk(0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2);

        // Undo removes whole segments: from (4,2) it returns to (2,0) facing LEFT with three
        // history entries, then to the start with none, and a third undo returns false.
        assertTrue(b.undoSegment());
        assertEquals(new Position(2, 0), b.getCurrent());
        assertEquals(LEFT, b.getDirection());
        assertEquals(3, b.getHistory().size());
        assertTrue(b.undoSegment());
        assertTrue(b.isAtStart());
        assertEquals(0, b.getHistory().size());
        assertFalse(b.undoSegment());
    }

    @Test
    public void aUTurnDownWalksItsThreeTilesIntoTheSegmentBelow() throws IOException {
        // A board with no FT lines. After (0,1) and (1,1), entering the segment below records the
        // turn back through (1,0), (0,0) and (0,1) before reaching (0,2).
        Board b = parse("SIZE 3 3\nSTART -1 1\nEND 3 1\n");
        b.stepTo(0, 1);
        b.stepTo(1, 1);

        b.moveToSegment(b.tileAt(0, 2).getSegment());
        assertEquals(new Position(0, 2), b.getCurrent());
        assertEquals(Arrays.asList(new Position(-1, 1), new Position(0, 1), new Position(1, 1),
                new Position(1, 0), new Position(0, 0), new Position(0, 1)), b.getHistory());
    }
}
