/*
 * Loads every level asset, parses it into a Board, and checks that the level's stated move count
 * equals the fewest steps found by a search. The search drives the Board with the same kinds of
 * taps the game makes. It is a best-first search keyed on history length. One Board is shared:
 * each state is written into it, a tap is applied, and the result is snapshotted as a new State.
 * It also checks that every country has exactly ten levels.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public class LevelDataTest extends GameTestBase {

    @Test
    public void everyLevelIsSolvedByTapsInExactlyShortestSteps() throws Exception {
        String[] levels = levels();
        // Ten levels per country, matching the blocks of ten that LevelManager indexes by country.
        assertEquals(10 * app.getResources().getStringArray(R.array.countries).length, levels.length);
        for (String name : levels) {
            Board board = Board.parse(new BufferedReader(new InputStreamReader(app.getAssets().open(name))));
            assertEquals(name, board.getMoves(), fewestSteps(board));
        }
    }

    /** Dijkstra over the taps GameView.onTouchEvent makes, by history size; -1 when the end is out of reach. */
    private static int fewestSteps(Board board) {
        // The null entry stands for a tap on the goal; each non-null segment on the board is one
        // possible tap.
        List<Board.Segment> taps = new ArrayList<>();
        taps.add(null);
        for (Board.Segment[] column : board.getSegments())
            for (Board.Segment segment : column) if (segment != null) taps.add(segment);
        // Because the queue is ordered by history size, the first end state polled has the fewest
        // history entries, and that count is what is compared with getMoves.
        PriorityQueue<State> queue = new PriorityQueue<>(Comparator.comparingInt(s -> s.history.size()));
        Set<String> settled = new HashSet<>();
        queue.add(new State(board));
        while (!queue.isEmpty()) {
            State state = queue.poll();
            // States whose key was already settled are skipped; these include taps that changed
            // nothing.
            if (!settled.add(state.key())) continue;
            // The polled state is written into the shared board before the end check and before
            // each tap, so every tap starts from the same position.
            if (state.restore(board).isAtEnd()) return state.history.size();
            for (Board.Segment segment : taps) {
                if (segment == null) tapGoal(state.restore(board));
                else tapSegment(state.restore(board), segment);
                queue.add(new State(board));
            }
        }
        return -1;
    }

    private static void tapGoal(Board b) {
        // The goal is entered through the segment on the tile just west of it; if the straight
        // advance fails, the step is undone so the board is left as it was.
        Board.Segment west = b.tileAt(b.getEnd().x - 1, b.getEnd().y).getSegment();
        if (b.tryEnterSegment(west)) {
            b.moveToSegment(west);
            if (!b.advanceStraight()) b.undoStep();
        }
    }

    private static void tapSegment(Board b, Board.Segment segment) {
        // On a tile, a non-crossing segment is entered and followed straight. Off a tile, the car
        // first steps one cell right and enters the segment from there, undoing that step if entry
        // is refused.
        if (b.getCurrentTile() != null) {
            if (!segment.isCrossing() && b.tryEnterSegment(segment)) {
                b.moveToSegment(segment);
                b.advanceStraight();
            }
        } else if (b.canMoveTo(b.getCurrent().x + 1, b.getCurrent().y)) {
            b.stepTo(b.getCurrent().x + 1, b.getCurrent().y);
            if (b.tryEnterSegment(segment)) b.moveToSegment(segment);
            else b.undoStep();
        }
    }

    private static class State {
        final Position current;
        final Board.Direction direction;
        final ArrayList<Position> history;

        State(Board b) {
            // history is copied into a new list, and restore copies it again, so moves made on the
            // shared board never alter a stored state and a state can be restored any number of
            // times.
            current = b.current;
            direction = b.direction;
            history = new ArrayList<>(b.history);
        }

        Board restore(Board b) {
            b.current = current;
            b.direction = direction;
            b.history = new ArrayList<>(history);
            return b;
        }

        /** The rules read at most the last few history entries, so two states agreeing on these act alike. */
        String key() {
            StringBuilder key = new StringBuilder(current + " " + direction);
            // With 12 history entries, only entries 4 to 11 join the key.
            for (Position p : history.subList(Math.max(0, history.size() - 8), history.size())) key.append(p);
            return key.toString();
        }
    }
}
