/*
 * Models a grid puzzle whose tiles can be passed only from given entry sides to given exit sides,
 * and moves one walker across it from a start cell to an end cell. parse builds the tiles from a
 * text definition. buildSegments then groups every non-blocked tile into a crossing or straight
 * segment, and it must run after all BLOCK lines are applied. Every method shares the walker's
 * state: current, the entry side held in direction, and history, the stack of earlier cells that
 * stepTo pushes and the undo methods pop. tryEnterSegment and the canLink helpers only test
 * whether a segment can be reached, while moveToSegment and advanceStraight carry out the steps.
 */
package com.brarato.oneway;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Arrays are indexed [x][y], with x the column and y the row. A step to y + 1 enters the new tile
 * through its UP side, so rows grow toward DOWN.
 */
public class Board {

    static boolean debugEnabled = false;

    int width;
    int height;

    /**
     * Canonical Position objects, one per in-board cell. pointAt hands these out, so current and
     * history entries share them, and only off-board coordinates get fresh objects.
     */
    Position[][] points;
    /**
     * Filled cell by cell through addTile. parse creates a STREET tile for every cell right after
     * SIZE, and BLOCK lines later retype them.
     */
    Tile[][] tiles;

    /**
     * Grid built by buildSegments and indexed [segment column][segment row]. A slot whose tiles
     * are all BLOCK stays null.
     */
    Segment[][] segments;

    boolean reversed;

    /**
     * setStart and setEnd change start and end in place, so objects returned earlier by getStart
     * and getEnd follow later changes. current is replaced on every step.
     */
    Position current, start, end;
    /**
     * Side of the current tile through which it was entered. This is the "from" argument tested
     * against tile openings when leaving it.
     */
    Direction direction;
    /**
     * Cells visited before current, most recent last; current itself is not stored here. stepTo
     * pushes, undoStep and undoSegment pop, and countRunLength and wouldCloseLoop read the tail.
     */
    ArrayList<Position> history;

    private String label;
    /**
     * Value of the SHORTEST line if one was read, otherwise the int default of zero.
     */
    private int moves;


    /**
     * Parse a puzzle definition file.
     */
    public static Board parse(BufferedReader reader) throws IOException {
        // Stays null until a SIZE line appears, so every other keyword line must follow SIZE. A
        // file without SIZE makes the method return null.
        Board board = null;
        String line;
        // Each line is split on single spaces and applied only when its token count matches its
        // keyword. Lines with other counts or unrecognised keywords are skipped.
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("SIZE")) {
                String parts[] = line.split(" ");
                if (parts.length == 3) {
                    // A later SIZE line discards the board built so far and starts a fresh
                    // all-STREET grid. For example, SIZE 8 6 creates 48 tiles.
                    board = new Board(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    for (int x = 0; x < board.getWidth(); x++) {
                        for (int y = 0; y < board.getHeight(); y++) {
                            board.addTile(x, y, TileType.STREET);
                        }
                    }
                }
            } else if (line.startsWith("BLOCK")) {
                String parts[] = line.split(" ");
                if (parts.length == 3) {
                    // The coordinates must lie inside the grid, because tileAt returns null
                    // outside it.
                    board.tileAt(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])).setType(TileType.BLOCK);
                }
            } else if (line.startsWith("FT")) {
                String parts[] = line.split(" ");
                if (parts.length == 5) {
                    // FT x y FROM TO lets the tile at (x, y) be left through side TO after
                    // entering through side FROM. Several FT lines for one tile accumulate. The
                    // names must match Direction constants exactly, because valueOf throws
                    // IllegalArgumentException otherwise.
                    Direction from = Direction.valueOf(parts[3]);
                    Direction to = Direction.valueOf(parts[4]);
                    board.tileAt(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])).addOpening(from, to);
                }
            } else if (line.startsWith("START")) {
                String parts[] = line.split(" ");
                if (parts.length == 3) {
                    // The same coordinates go to both start and current, so a freshly parsed board
                    // begins at its start cell.
                    board.setStart(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    board.placeCurrent(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                }
            } else if (line.startsWith("END")) {
                String parts[] = line.split(" ");
                if (parts.length == 3) {
                    board.setEnd(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                }
            } else if (line.startsWith("SHORTEST")) {
                String parts[] = line.split(" ");
                if (parts.length == 2) {
                    board.setMoves(Integer.parseInt(parts[1]));
                }
            }
        }
        // The reader is closed here, so callers cannot read further from it.
        reader.close();

        // Segments are built once, after the whole file, so that every BLOCK line has already
        // removed its tile from segment building.
        if (board != null) board.buildSegments();
        return board;
    }

    /**
     * Try to advance a maximum number of tiles.
     *
     * @return boolean true if a move could be made.
     */
    public boolean stepForward() {
        // The explicit start and end checks return false before getCurrentTile is asked, which
        // would return null at those cells.
        if (isAtEnd()) return false;
        if (isAtStart()) return false;
        Tile tile = getCurrentTile();
        if (tile == null) return false;
        Segment segment = tile.getSegment();
        if (segment == null) return false;
        // The end segment is the segment of the tile directly left of the end cell, so the end
        // cell is expected one column right of a board tile.
        Segment endSegment = tileAt(end.x - 1, end.y).getSegment();
        if (endSegment == null) return false;
        // The current segment must be an orthogonal neighbour of the end segment: column and row
        // differences summing to exactly 1.
        int colDiff = Math.abs(segment.column - endSegment.column);
        if ((colDiff + Math.abs(segment.row - endSegment.row)) != 1) return false;
        // tryEnterSegment only tests reachability, using the current run length; it moves nothing.
        if (!tryEnterSegment(endSegment)) return false;

        // Picks the tile next to current in the direction of the end segment, together with the
        // side it would be entered through. Any nonzero column difference picks the tile to the
        // right, entered via LEFT. Otherwise an end segment on a smaller row picks the tile above,
        // entered via DOWN, and any other row picks the tile below, entered via UP.
        int nextTileX = current.x;
        int nextTileY = current.y;
        Direction enterDirection;
        if (colDiff > 0) {
            nextTileX += 1;
            enterDirection = Direction.LEFT;
        } else if (segment.row > endSegment.row) {
            nextTileY -= 1;
            enterDirection = Direction.DOWN;
        } else {
            nextTileY += 1;
            enterDirection = Direction.UP;
        }
        Position pt = pointAt(nextTileX, nextTileY);
        Tile nextTile = tiles[nextTileX][nextTileY];

        // Tests one move into the end cell from that neighbouring tile, as if it had been entered
        // through enterDirection, using the start, end, loop and opening rules of canMoveBetween.
        if (canMoveBetween(end.x, end.y, nextTileX, nextTileY, enterDirection)) {
            return true;
        } else if (end.y == nextTile.row && end.x == nextTile.column + 2 &&
                nextTile.hasOpening(enterDirection, Direction.RIGHT) &&
                tiles[pt.x + 1][pt.y].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // Chosen when the end lies two columns right of the neighbouring tile on its row, that
            // tile turns from enterDirection to RIGHT, and the tile between passes LEFT to RIGHT.
            stepTo(pt.x + 1, pt.y);
            stepTo(end.x, end.y);
            return true;
        } else if (end.y == nextTile.row + 1 && end.x == nextTile.column + 2 &&
                nextTile.hasOpening(enterDirection, Direction.DOWN) &&
                tiles[pt.x][pt.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                tiles[pt.x + 1][pt.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // Chosen when the end lies one row down and two columns right of the neighbouring
            // tile. That tile turns DOWN, the tile below it turns UP to RIGHT, and the tile
            // below-right passes LEFT to RIGHT.
            stepTo(pt.x, pt.y + 1);
            stepTo(pt.x + 1, pt.y);
            stepTo(end.x, end.y);
            return true;
        } else if (end.y == nextTile.row + 1 && end.x == nextTile.column + 1 &&
                nextTile.hasOpening(enterDirection, Direction.LEFT) &&
                tiles[pt.x - 1][pt.y].hasOpening(Direction.RIGHT, Direction.DOWN) &&
                tiles[pt.x - 1][pt.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                tiles[pt.x][pt.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // Chosen when the end lies one row down and one column right. The route is a four-tile
            // loop: out LEFT, down, then back RIGHT underneath the neighbouring tile.
            stepTo(pt.x - 1, pt.y);
            stepTo(pt.x, pt.y + 1);
            stepTo(pt.x + 1, pt.y);
            stepTo(end.x, end.y);
            return true;
        }
        return false;
    }

    /**
     * Try to advance a maximum number of tiles.
     *
     * @return boolean true if a small move was made.
     */
    public boolean advanceStraight() {
        // success becomes true only after stepTo calls have moved current. Every early return
        // leaves the board unchanged.
        boolean success = false;
        Tile tile = getCurrentTile();
        if (isAtEnd()) return success;
        if (isAtStart()) return success;
        if (tile == null) return success;
        Segment segment = tile.getSegment();
        if (segment == null) return success;

        // The current segment's southeast tile must sit directly left of the end cell on the same
        // row. For a segment covering columns 6 and 7 on rows 3 and 4, the end must be (8, 4).
        Tile segmentTile = segment.getSoutheastTile();
        if (segmentTile == null) return success;
        if (segmentTile.getColumn() + 1 != end.x ||
                segmentTile.getRow() != end.y) {
            // only move when the segment leads directly to the end
            return success;
        }

        // Length of the current run in this segment, at least 1. The detours below add one, two or
        // three intermediate tiles, and their thresholds keep run length plus intermediate tiles
        // at three or fewer.
        int seglen = countRunLength(segment);

        // Direct case: the current tile's openings allow a step straight into the end cell.
        if (canMoveTo(end.x, end.y)) {
            stepTo(end.x, end.y);
            success = true;
        } else if (seglen < 3 && end.y == tile.row && end.x == tile.column + 2 &&
                tile.hasOpening(direction, Direction.RIGHT) &&
                tiles[current.x + 1][current.y].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // Each stepTo reads the updated current, so its offsets are relative to the previous
            // step. Here the end is two columns right on the same row, giving one step right and
            // then a step into the end.
            stepTo(current.x + 1, current.y);
            stepTo(end.x, end.y);
            success = true;
        } else if (seglen < 2 && end.y == tile.row + 1 && end.x == tile.column + 2 &&
                tile.hasOpening(direction, Direction.DOWN) &&
                tiles[current.x][current.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                tiles[current.x + 1][current.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // From (x, y) with the end at (x + 2, y + 1), the steps go to (x, y + 1), then to (x +
            // 1, y + 1), then into the end.
            stepTo(current.x, current.y + 1);
            stepTo(current.x + 1, current.y);
            stepTo(end.x, end.y);
            success = true;
        } else if (seglen < 1 && end.y == tile.row + 1 && end.x == tile.column + 1 &&
                tile.hasOpening(direction, Direction.LEFT) &&
                tiles[current.x - 1][current.y].hasOpening(Direction.RIGHT, Direction.DOWN) &&
                tiles[current.x - 1][current.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                tiles[current.x][current.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT)) {
            // From (x, y) with the end at (x + 1, y + 1), the steps go to (x - 1, y), (x - 1, y +
            // 1) and (x, y + 1), then into the end: a loop that passes below the current tile.
            stepTo(current.x - 1, current.y);
            stepTo(current.x, current.y + 1);
            stepTo(current.x + 1, current.y);
            stepTo(end.x, end.y);
            success = true;
        }

        return success;
    }

    /**
     * Tests, without moving, whether segment to can be entered from the current tile. It handles
     * targets one step away orthogonally, one step away diagonally, or two steps away in a
     * straight line. Any other offset, the current segment itself, or standing at start or end
     * gives false. Only the first leg of a route is limited by the real run length; second legs
     * start from a link tile with run length 0.
     */
    public boolean tryEnterSegment(Segment to) {
        boolean success = false;
        Tile tile = getCurrentTile();
        if (tile == null) return success;
        Segment fromCurSegment = tile.getSegment();
        if (fromCurSegment == null) return success;
        if (fromCurSegment == to) return success;

        // Computed once from history and passed to every first-leg check.
        int fromCurRunLength = countRunLength(fromCurSegment);

        int fromCol = fromCurSegment.column;
        int fromRow = fromCurSegment.row;
        int toCol = to.column;
        int toRow = to.row;
        // pt aliases the current Position and dir holds the current entry side; the first leg of
        // every route starts from them.
        Position pt = current;
        Direction dir = direction;

        // try moves into a directly neighbouring segment first
        if (toCol == fromCol + 1 && toRow == fromRow) {
            // Each canLink helper aims at the corner tile of the target nearest the approach:
            // southwest when going right, northeast going left, southeast going up, and northwest
            // going down.
            success = canLinkRight(to, fromCurRunLength, tile, dir, pt);
        } else if (toCol == fromCol - 1 && toRow == fromRow) {
            success = canLinkLeft(to, fromCurRunLength, tile, dir, pt);
        } else if (toCol == fromCol && toRow == fromRow - 1) {
            success = canLinkUp(to, fromCurRunLength, tile, dir, pt);
        } else if (toCol == fromCol && toRow == fromRow + 1) {
            success = canLinkDown(to, fromCurRunLength, tile, dir, pt);
        }

        // try obtuse L-shaped paths, inner corner
        else if (toCol == fromCol + 1 && toRow == fromRow - 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.UP);
            // Method 1 goes up first. The second leg starts at vert's southeast tile, which the
            // first leg aims for, as if it had been entered from below through its DOWN side.
            if ((vert != null) && canLinkUp(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkRight(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt);
            }
            if (success) return true;

            // method 2
            Segment horiz = neighbourSegment(Direction.RIGHT);
            // Method 2 goes right first. It continues from horiz's southwest tile as if that tile
            // had been entered through its LEFT side.
            if ((horiz != null) && canLinkRight(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkUp(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt);
            }
            if (success) return true;
        } else if (toCol == fromCol - 1 && toRow == fromRow - 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.UP);
            // Up, then left: the continuation again starts from vert's southeast tile, entered via
            // DOWN.
            if ((vert != null) && canLinkUp(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkLeft(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt);
            }
            if (success) return true;

            // method 2
            Segment horiz = neighbourSegment(Direction.LEFT);
            // Left, then up: continues from horiz's northeast tile, entered through its RIGHT
            // side.
            if ((horiz != null) && canLinkLeft(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkUp(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt);
            }
            if (success) return true;
        } else if (toCol == fromCol + 1 && toRow == fromRow + 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.DOWN);
            // Down, then right: continues from vert's northwest tile, entered through its UP side.
            if ((vert != null) && canLinkDown(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkRight(to, 0, vertLinkTile, Direction.UP, vertLinkPt);
            }
            if (success) return true;

            // method 2
            Segment horiz = neighbourSegment(Direction.RIGHT);
            // Right, then down: continues from horiz's southwest tile entered via LEFT. The result
            // reaches the caller through the final return.
            if ((horiz != null) && canLinkRight(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkDown(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt);
            }
        } else if (toCol == fromCol - 1 && toRow == fromRow + 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.DOWN);
            // Down, then left: continues from vert's northwest tile, entered via UP.
            if ((vert != null) && canLinkDown(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkLeft(to, 0, vertLinkTile, Direction.UP, vertLinkPt);
            }
            if (success) return true;

            // method 2
            Segment horiz = neighbourSegment(Direction.LEFT);
            // Left, then down: continues from horiz's northeast tile, entered via RIGHT.
            if ((horiz != null) && canLinkLeft(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkDown(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt);
            }
        }

        // try double steps if allowed by current run length
        else if (toCol == fromCol - 2 && toRow == fromRow) {
            // Two segments to the left: the route passes through the left neighbour, whose
            // northeast tile is where the first leg lands and the second leg begins.
            Segment horiz = neighbourSegment(Direction.LEFT);
            if ((horiz != null) && canLinkLeft(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkLeft(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt);
            }
        } else if (toCol == fromCol + 2 && toRow == fromRow) {
            // Two segments to the right, passing through the right neighbour's southwest tile,
            // entered via LEFT.
            Segment horiz = neighbourSegment(Direction.RIGHT);
            if ((horiz != null) && canLinkRight(horiz, fromCurRunLength, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                success = canLinkRight(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt);
            }
        } else if (toCol == fromCol && toRow == fromRow - 2) {
            // Two segments up, passing through the upper neighbour's southeast tile, entered via
            // DOWN.
            Segment vert = neighbourSegment(Direction.UP);
            if ((vert != null) && canLinkUp(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkUp(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt);
            }
        } else if (toCol == fromCol && toRow == (fromRow + 2)) {
            // Two segments down, passing through the lower neighbour's northwest tile, entered via
            // UP.
            Segment vert = neighbourSegment(Direction.DOWN);
            if ((vert != null) && canLinkDown(vert, fromCurRunLength, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                success = canLinkDown(to, 0, vertLinkTile, Direction.UP, vertLinkPt);
            }
        }
        return success;
    }

    /**
     * Checks, without moving, whether segment to can be entered going down from the tile at pt,
     * entered through dir, aiming at to's northwest tile. A direct move is tried first. Otherwise
     * one of three fixed detours is accepted when the target lies at the matching offset, the run
     * length is small enough, and every tile on the way has the needed opening.
     */
    private boolean canLinkDown(Segment to, int fromCurRunLength, Tile tile, Direction dir, Position pt) {
        // Starts true, so a direct move succeeds without any detour check.
        boolean success = true;
        Tile toTile = to.getNorthwestTile();
        int toCol = toTile.getColumn();
        int toRow = toTile.getRow();
        if (!canMoveBetween(toCol, toRow, pt.x, pt.y, dir)) {
            // Target two rows down in the same column: exit DOWN and pass straight through the
            // tile below.
            if (fromCurRunLength < 3 && toRow == tile.row + 2 && toCol == tile.column) {
                success = tile.hasOpening(dir, Direction.DOWN) &&
                        tiles[pt.x][pt.y + 1].hasOpening(Direction.UP, Direction.DOWN);
            } else if (fromCurRunLength < 2 && toRow == tile.row + 2 && toCol == tile.column - 1) {
                // Target two rows down and one column left: exit LEFT, turn down in the left tile,
                // then pass straight through the tile below it.
                success = tile.hasOpening(dir, Direction.LEFT) &&
                        tiles[pt.x - 1][pt.y].hasOpening(Direction.RIGHT, Direction.DOWN) &&
                        tiles[pt.x - 1][pt.y + 1].hasOpening(Direction.UP, Direction.DOWN);
            } else if (fromCurRunLength < 1 && toRow == tile.row + 1 && toCol == tile.column - 1) {
                // Target one row down and one column left: a loop out UP, left and back down
                // beside the current tile, using three intermediate tiles. countRunLength returns
                // at least 1, so this branch applies only when a caller passes a run length of 0.
                success = tile.hasOpening(dir, Direction.UP) &&
                        tiles[pt.x][pt.y - 1].hasOpening(Direction.DOWN, Direction.LEFT) &&
                        tiles[pt.x - 1][pt.y - 1].hasOpening(Direction.RIGHT, Direction.DOWN) &&
                        tiles[pt.x - 1][pt.y].hasOpening(Direction.UP, Direction.DOWN);
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same scheme as canLinkDown, but going up and aiming at to's southeast tile; the detours
     * mirror those going down.
     */
    private boolean canLinkUp(Segment to, int fromCurRunLength, Tile tile, Direction dir, Position pt) {
        boolean success = true;
        Tile toTile = to.getSoutheastTile();
        int toCol = toTile.getColumn();
        int toRow = toTile.getRow();
        if (!canMoveBetween(toCol, toRow, pt.x, pt.y, dir)) {
            // Target two rows up in the same column: exit UP and pass straight through the tile
            // above.
            if (fromCurRunLength < 3 && toRow == tile.row - 2 && toCol == tile.column) {
                success = tile.hasOpening(dir, Direction.UP) && tiles[pt.x][pt.y - 1].hasOpening(Direction.DOWN, Direction.UP);
            } else if (fromCurRunLength < 2 && toRow == tile.row - 2 && toCol == tile.column + 1) {
                // Target two rows up and one column right: exit RIGHT, turn up in the right tile,
                // then pass through the tile above it.
                success = tile.hasOpening(dir, Direction.RIGHT) &&
                        tiles[pt.x + 1][pt.y].hasOpening(Direction.LEFT, Direction.UP) &&
                        tiles[pt.x + 1][pt.y - 1].hasOpening(Direction.DOWN, Direction.UP);
            } else if (fromCurRunLength < 1 && toRow == tile.row - 1 && toCol == tile.column + 1) {
                // Target one row up and one column right: a loop out DOWN, right and back up
                // beside the current tile.
                success = tile.hasOpening(dir, Direction.DOWN) &&
                        tiles[pt.x][pt.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                        tiles[pt.x + 1][pt.y + 1].hasOpening(Direction.LEFT, Direction.UP) &&
                        tiles[pt.x + 1][pt.y].hasOpening(Direction.DOWN, Direction.UP);
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same scheme going left, aiming at to's northeast tile.
     */
    private boolean canLinkLeft(Segment to, int fromCurRunLength, Tile tile, Direction dir, Position pt) {
        boolean success = true;
        Tile toTile = to.getNortheastTile();
        int toCol = toTile.getColumn();
        int toRow = toTile.getRow();
        if (!canMoveBetween(toCol, toRow, pt.x, pt.y, dir)) {
            // Target two columns left on the same row: exit LEFT and pass straight through the
            // tile between.
            if (fromCurRunLength < 3 && toRow == tile.row && toCol == tile.column - 2) {
                success = tile.hasOpening(dir, Direction.LEFT) &&
                        tiles[pt.x - 1][pt.y].hasOpening(Direction.RIGHT, Direction.LEFT);
            } else if (fromCurRunLength < 2 && toRow == tile.row - 1 && toCol == tile.column - 2) {
                // Target one row up and two columns left: exit UP, turn left in the tile above,
                // then pass through the tile left of it.
                success = tile.hasOpening(dir, Direction.UP) &&
                        tiles[pt.x][pt.y - 1].hasOpening(Direction.DOWN, Direction.LEFT) &&
                        tiles[pt.x - 1][pt.y - 1].hasOpening(Direction.RIGHT, Direction.LEFT);
            } else if (fromCurRunLength < 1 && toRow == tile.row - 1 && toCol == tile.column - 1) {
                // Target one row up and one column left: a loop out RIGHT, up and back left above
                // the current tile.
                success = tile.hasOpening(dir, Direction.RIGHT) &&
                        tiles[pt.x + 1][pt.y].hasOpening(Direction.LEFT, Direction.UP) &&
                        tiles[pt.x + 1][pt.y - 1].hasOpening(Direction.DOWN, Direction.LEFT) &&
                        tiles[pt.x][pt.y - 1].hasOpening(Direction.RIGHT, Direction.LEFT);
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same scheme going right, aiming at to's southwest tile. For example, from (4, 3) with the
     * target at (6, 3), the first detour needs tile (4, 3) to open from dir to RIGHT and tile (5,
     * 3) to open from LEFT to RIGHT.
     */
    private boolean canLinkRight(Segment to, int fromCurRunLength, Tile tile, Direction dir, Position pt) {
        boolean success = true;
        Tile toTile = to.getSouthwestTile();
        int toCol = toTile.getColumn();
        int toRow = toTile.getRow();
        if (!canMoveBetween(toCol, toRow, pt.x, pt.y, dir)) {
            // Target two columns right on the same row: exit RIGHT and pass straight through the
            // tile between.
            if (fromCurRunLength < 3 && toRow == tile.row && toCol == tile.column + 2) {
                success = tile.hasOpening(dir, Direction.RIGHT) && tiles[pt.x + 1][pt.y].hasOpening(Direction.LEFT, Direction.RIGHT);
            } else if (fromCurRunLength < 2 && toRow == tile.row + 1 && toCol == tile.column + 2) {
                // Target one row down and two columns right: exit DOWN, turn right in the tile
                // below, then pass through the tile below-right.
                success = tile.hasOpening(dir, Direction.DOWN) &&
                        tiles[pt.x][pt.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                        tiles[pt.x + 1][pt.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT);
            } else if (fromCurRunLength < 1 && toRow == tile.row + 1 && toCol == tile.column + 1) {
                // Target one row down and one column right: a loop out LEFT, down and back right
                // underneath the current tile.
                success = tile.hasOpening(dir, Direction.LEFT) &&
                        tiles[pt.x - 1][pt.y].hasOpening(Direction.RIGHT, Direction.DOWN) &&
                        tiles[pt.x - 1][pt.y + 1].hasOpening(Direction.UP, Direction.RIGHT) &&
                        tiles[pt.x][pt.y + 1].hasOpening(Direction.LEFT, Direction.RIGHT);
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Count the number of steps that have been taken recently within the given segment.
     * Counting stops at the most recent history entry that lies outside the given segment.
     *
     * @param fromSegment The segment of tiles where movement has ended
     * @return The number of tiles of the current run in the segment, the current tile included.
     */
    private int countRunLength(Segment fromSegment) {
        // count recent steps down to last change in segment
        int seglen = 1;
        // Walks history backwards from the newest entry. With history ending in P in segment B,
        // then Q and R in segment A, and current in A, the result is 1 + 2 = 3. An empty history
        // gives 1.
        for (int histpos = history.size() - 1; histpos >= 0; histpos--) {
            Position posCount = history.get(histpos);
            Tile tileCount = tileAt(posCount.x, posCount.y);
            // An off-board entry ends the run, as does one in a different segment.
            if (tileCount == null) break;
            Segment segCount = tileCount.getSegment();
            if (segCount != fromSegment) break;
            seglen += 1;
        }
        return seglen;
    }

    /**
     * Automatically move into the target segment. This involves moving several
     * simple tile-steps that belong to either one or two segments.
     *
     * @param to Destination segment.
     */
    public void moveToSegment(Segment to) {

        // Carries out the steps toward to. Two-away and diagonal targets are checked as in
        // tryEnterSegment, but with run length 0 on both legs. They are then reached by recursing
        // once into the waypoint segment and once into the target, and each recursion ends in the
        // direct-neighbour stepping below. baseCol and baseRow keep the starting cell, because
        // stepTo replaces current as the steps run.
        int baseCol = current.x;
        int baseRow = current.y;

        Tile tile = getCurrentTile();
        if (tile == null) return;
        Segment fromCurSegment = tile.getSegment();
        if (fromCurSegment == null) return;

        int fromCol = fromCurSegment.column;
        int fromRow = fromCurSegment.row;
        int toCol = to.column;
        int toRow = to.row;
        Position pt = current;
        Direction dir = direction;

        // try double steps through a neighbouring segment first
        if (toCol == fromCol + 2 && toRow == fromRow) {
            // Two segments to the right. If either leg fails, no later branch matches this offset,
            // so no step is taken.
            Segment horiz = neighbourSegment(Direction.RIGHT);
            if ((horiz != null) && canLinkRight(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkRight(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt)) {
                    // The first call lands in the waypoint through the direct-neighbour branch.
                    // The second call starts from there, where to is now a direct neighbour.
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
        }
        if (toCol == fromCol - 2 && toRow == fromRow) {
            Segment horiz = neighbourSegment(Direction.LEFT);
            if ((horiz != null) && canLinkLeft(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkLeft(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
        }
        if (toCol == fromCol && toRow == fromRow - 2) {
            Segment vert = neighbourSegment(Direction.UP);
            if ((vert != null) && canLinkUp(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkUp(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
        }
        if (toCol == fromCol && toRow == fromRow + 2) {
            Segment vert = neighbourSegment(Direction.DOWN);
            if ((vert != null) && canLinkDown(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkDown(to, 0, vertLinkTile, Direction.UP, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
        }

        // try obtuse L-shaped paths, inner corner
        if (toCol == fromCol + 1 && toRow == fromRow - 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.UP);
            // Diagonal targets try the vertical waypoint first and the horizontal one second.
            // Method 1 returns after moving, so the two methods never both run.
            if ((vert != null) && canLinkUp(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkRight(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
            // method 2
            Segment horiz = neighbourSegment(Direction.RIGHT);
            // Method 2 is the last option for this offset; when it fails, the method ends without
            // moving.
            if ((horiz != null) && canLinkRight(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkUp(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                }
            }
        } else if (toCol == fromCol - 1 && toRow == fromRow - 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.UP);
            if ((vert != null) && canLinkUp(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getSoutheastTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkLeft(to, 0, vertLinkTile, Direction.DOWN, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
            // method 2
            Segment horiz = neighbourSegment(Direction.LEFT);
            if ((horiz != null) && canLinkLeft(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkUp(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                }
            }
        } else if (toCol == fromCol + 1 && toRow == fromRow + 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.DOWN);
            if ((vert != null) && canLinkDown(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkRight(to, 0, vertLinkTile, Direction.UP, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
            // method 2
            Segment horiz = neighbourSegment(Direction.RIGHT);
            if ((horiz != null) && canLinkRight(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getSouthwestTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkDown(to, 0, horizLinkTile, Direction.LEFT, horizLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                }
            }
        } else if (toCol == fromCol - 1 && toRow == fromRow + 1) {
            // method 1
            Segment vert = neighbourSegment(Direction.DOWN);
            if ((vert != null) && canLinkDown(vert, 0, tile, dir, pt)) {
                Tile vertLinkTile = vert.getNorthwestTile();
                    Position vertLinkPt = pointAt(vertLinkTile.getColumn(), vertLinkTile.getRow());
                Segment wayPoint = vert;
                if (canLinkLeft(to, 0, vertLinkTile, Direction.UP, vertLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                    return;
                }
            }
            // method 2
            Segment horiz = neighbourSegment(Direction.LEFT);
            if ((horiz != null) && canLinkLeft(horiz, 0, tile, dir, pt)) {
                Tile horizLinkTile = horiz.getNortheastTile();
                Position horizLinkPt = pointAt(horizLinkTile.getColumn(), horizLinkTile.getRow());
                Segment wayPoint = horiz;
                if (canLinkDown(to, 0, horizLinkTile, Direction.RIGHT, horizLinkPt)) {
                    moveToSegment(wayPoint);
                    moveToSegment(to);
                }
            }
        } else {

            // well, looks like we have to step it out instead ...

            // step into a directly neighbouring segment
            if (toCol == fromCol + 1 && toRow == fromRow) {
                // Direct neighbour to the right, aimed at its southwest tile. The detour sequences
                // mirror those that canLinkRight checks, and here the target's offset alone
                // selects them.
                Tile nextTile = to.getSouthwestTile();
                int nextTileCol = nextTile.getColumn();
                int nextTileRow = nextTile.getRow();
                // canMoveTo applies the start, end and loop rules as well as the current tile's
                // openings.
                if (canMoveTo(nextTileCol, nextTileRow)) {
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row && nextTileCol == tile.column + 2) {
                    stepTo(baseCol + 1, baseRow);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row + 1 && nextTileCol == tile.column + 2) {
                    // From base (4, 3) with the target at (6, 4), the steps go to (4, 4), (5, 4),
                    // then (6, 4).
                    stepTo(baseCol, baseRow + 1);
                    stepTo(baseCol + 1, baseRow + 1);
                    stepTo(baseCol + 2, baseRow + 1);
                    return;
                } else if (nextTileRow == tile.row + 1 && nextTileCol == tile.column + 1) {
                    // From base (4, 3) with the target at (5, 4), the loop goes to (3, 3), (3, 4),
                    // (4, 4), then (5, 4).
                    stepTo(baseCol - 1, baseRow);
                    stepTo(baseCol - 1, baseRow + 1);
                    stepTo(baseCol, baseRow + 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                }
            }
            if (toCol == fromCol - 1 && toRow == fromRow) {
                // Direct neighbour to the left, aimed at its northeast tile.
                Tile nextTile = to.getNortheastTile();
                int nextTileCol = nextTile.getColumn();
                int nextTileRow = nextTile.getRow();
                if (canMoveTo(nextTileCol, nextTileRow)) {
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row && nextTileCol == tile.column - 2) {
                    stepTo(baseCol - 1, baseRow);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row - 1 && nextTileCol == tile.column - 2) {
                    // From base (5, 4) with the target at (3, 3), the steps go to (5, 3), (4, 3),
                    // then (3, 3).
                    stepTo(baseCol, baseRow - 1);
                    stepTo(baseCol - 1, baseRow - 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row - 1 && nextTileCol == tile.column - 1) {
                    stepTo(baseCol + 1, baseRow);
                    stepTo(baseCol + 1, baseRow - 1);
                    stepTo(baseCol, baseRow - 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                }
            }

            if (toCol == fromCol && toRow == fromRow - 1) {
                // Direct neighbour above, aimed at its southeast tile.
                Tile nextTile = to.getSoutheastTile();
                int nextTileCol = nextTile.getColumn();
                int nextTileRow = nextTile.getRow();
                if (canMoveTo(nextTileCol, nextTileRow)) {
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row - 2 && nextTileCol == tile.column) {
                    stepTo(baseCol, baseRow - 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row - 2 && nextTileCol == tile.column + 1) {
                    // From base (3, 5) with the target at (4, 3), the steps go to (4, 5), (4, 4),
                    // then (4, 3).
                    stepTo(baseCol + 1, baseRow);
                    stepTo(baseCol + 1, baseRow - 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row - 1 && nextTileCol == tile.column + 1) {
                    stepTo(baseCol, baseRow + 1);
                    stepTo(baseCol + 1, baseRow + 1);
                    stepTo(baseCol + 1, baseRow);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                }
            }

            if (toCol == fromCol && toRow == fromRow + 1) {
                // Direct neighbour below, aimed at its northwest tile.
                Tile nextTile = to.getNorthwestTile();
                int nextTileCol = nextTile.getColumn();
                int nextTileRow = nextTile.getRow();
                if (canMoveTo(nextTileCol, nextTileRow)) {
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row + 2 && nextTileCol == tile.column) {
                    stepTo(baseCol, baseRow + 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row + 2 && nextTileCol == tile.column - 1) {
                    // From base (4, 2) with the target at (3, 4), the steps go to (3, 2), (3, 3),
                    // then (3, 4).
                    stepTo(baseCol - 1, baseRow);
                    stepTo(baseCol - 1, baseRow + 1);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                } else if (nextTileRow == tile.row + 1 && nextTileCol == tile.column - 1) {
                    stepTo(baseCol, baseRow - 1);
                    stepTo(baseCol - 1, baseRow - 1);
                    stepTo(baseCol - 1, baseRow);
                    stepTo(nextTileCol, nextTileRow);
                    return;
                }
            }
        }
    }

    public Segment[][] getSegments() {
        return segments;
    }

    public void setMoves(int moves) {
        this.moves = moves;
    }

    public int getMoves() {
        return moves;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Stores the caller's list itself, so later steps modify that list and getHistory returns it.
     */
    public void setHistory(ArrayList<Position> history) {
        this.history = history;
    }

    /**
     * Maps the coordinates to the grid's own Position object when they lie inside the board.
     */
    public void setCurrent(Position pos) {
        current = pointAt(pos.x, pos.y);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public Position getStart() {
        return start;
    }

    public Position getEnd() {
        return end;
    }

    /**
     * The first coordinate pair is the destination and the second is the tile being left, whose
     * openings are tested with entry side dir; canMoveTo passes them in that order. For example,
     * with current at (4, 3), entered via LEFT, and destination (5, 3), fromX == toX + 1, so the
     * result is whether tile (4, 3) opens from LEFT to RIGHT.
     */
    public boolean canMoveBetween(int fromX, int fromY, int toX, int toY, Direction dir) {
        boolean success = true;
        Tile tileAt = tileAt(toX, toY);
        // Leaving the start cell is allowed only into the cell directly to its right, with
        // non-negative coordinates; no openings are consulted for it.
        if (toX == start.x && start.y == toY) {
            if ((fromX == toX + 1) && (fromY == toY) && (fromX >= 0) && (fromY >= 0)) {
                success = true;
            } else {
                success = false;
            }
        } else if (toX == end.x && toY == end.y) {
            // cannot move away from the end
            success = false;
        } else if (wouldCloseLoop(fromX, fromY)) {
            // do not allow closed curves
            success = false;
        } else if (fromY == toY) { // same row
            // Exits are named by the side of the tile being left, so a destination to its right
            // needs an opening from dir to RIGHT.
            if (fromX == toX + 1) { // first one is right of the second
                if (!(toX == start.x && toY == start.y)) {
                    success = tileAt.hasOpening(dir, Direction.RIGHT);
                }
            } else if (fromX == toX - 1) { // first one is left of the second
                if (!(toX == start.x && toY == start.y)) {
                    success = tileAt.hasOpening(dir, Direction.LEFT);
                }
            } else {
                success = false;
            }
        } else if (fromX == toX) { // same column
            if (fromY == toY + 1) { // first one is below the second
                if (!(toX == start.x && toY == start.y)) {
                    success = tileAt.hasOpening(dir, Direction.DOWN);
                }
            } else if (fromY == toY - 1) { // first one is above the second
                if (!(toX == start.x && toY == start.y)) {
                    success = tileAt.hasOpening(dir, Direction.UP);
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Tests a move into (toX, toY) from current, entered through direction.
     */
    public boolean canMoveTo(int toX, int toY) {
        return canMoveBetween(toX, toY, current.x, current.y, direction);
    }

    /**
     * Moves current to an orthogonally adjacent cell and records the old cell; any other target is
     * ignored without effect. Openings are not checked here, so callers test them first. The
     * stored direction is the side of the new tile that faces the old one: stepping from (4, 3) to
     * (5, 3) sets LEFT.
     */
    public void stepTo(int tileX, int tileY) {
        if (tileY == current.y) {
            if (tileX == current.x + 1) {
                direction = Direction.LEFT;
            } else if (tileX == current.x - 1) {
                direction = Direction.RIGHT;
            } else {
                return;
            }
        } else if (tileX == current.x) {
            if (tileY == current.y + 1) {
                direction = Direction.UP;
            } else if (tileY == current.y - 1) {
                direction = Direction.DOWN;
            } else {
                return;
            }
        } else {
            return;
        }
        // The old cell is looked up again through pointAt, so history holds the grid's own objects
        // for in-board cells.
        history.add(pointAt(current.x, current.y));
        current = pointAt(tileX, tileY);
    }

    /**
     * Derives direction from where the last history entry lies relative to current. It is needed
     * after current changes without stepTo, as in the undo methods. An empty history falls back to
     * LEFT, the value the constructor and reset use. A non-adjacent last entry leaves direction
     * unchanged.
     */
    public void refreshDirection() {
        if (history.size() == 0) {
            direction = Direction.LEFT;
        } else {
            Position prev = history.get(history.size() - 1);
            int prevY = prev.y;
            int prevX = prev.x;
            if (prevY == current.y) {
                if (prevX == current.x + 1) {
                    direction = Direction.RIGHT;
                } else if (prevX == current.x - 1) {
                    direction = Direction.LEFT;
                }
            } else if (prevX == current.x) {
                if (prevY == current.y + 1) {
                    direction = Direction.DOWN;
                } else if (prevY == current.y - 1) {
                    direction = Direction.UP;
                }
            }
        }
    }

    public ArrayList<Position> getHistory() {
        return history;
    }

    public Position getCurrent() {
        return current;
    }

    /**
     * Moves current back to the last history entry and recomputes direction from the entry before
     * it. Returns false only when history is empty.
     */
    public boolean undoStep() {
        if (history.size() == 0) return false;
        Position prevpt = history.remove(history.size() - 1);
        current = pointAt(prevpt.x, prevpt.y);
        refreshDirection();
        return true;
    }

    /**
     * Backs up a whole segment. From the end, one plain step comes first. Then steps are popped
     * until current is in a different non-crossing segment, or at start or end. Example: with
     * history S1, C, S2, S2 and current in S2, where C is a crossing, it pops through both S2
     * cells and C and stops on S1.
     */
    public boolean undoSegment() {
        if (history.size() == 0) return false;
        if (isAtEnd()) undoStep();
        // go back one step at a time until leaving the current segment and any crossing
        Segment seg = getCurrentTile() == null ? null : getCurrentTile().getSegment();
        do {
            Position prevpt = history.remove(history.size() - 1);
            current = pointAt(prevpt.x, prevpt.y);
        } while (getCurrentTile() != null && ((getCurrentTile().getSegment() == seg) || getCurrentTile().getSegment().isCrossing()));
        refreshDirection();
        return true;
    }

    /**
     * Only the column is compared, so any row in the end column counts as reaching the end.
     */
    public boolean isAtEnd() {
        return current.x == end.x;
    }

    public boolean isAtStart() {
        return current.equals(start);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns null at the start or end cell, which the movement methods use as a stop condition.
     * Otherwise it indexes tiles without a bounds check.
     */
    public Tile getCurrentTile() {
        if (isAtEnd() || isAtStart()) return null;
        return tiles[current.x][current.y];
    }

    /**
     * Bounds-checked lookup that returns null outside the grid.
     */
    public Tile tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return null;
        return tiles[x][y];
    }

    /**
     * Returns the shared grid object inside the board and a new Position outside it.
     */
    public Position pointAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return new Position(x, y);
        return points[x][y];
    }

    /**
     * Allocates the canonical points but leaves tiles empty, so every cell needs addTile, as parse
     * does, before buildSegments or any movement.
     */
    public Board(int width, int height) {
        this.width = width;
        this.height = height;
        this.points = new Position[width][height];

        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                this.points[x][y] = new Position(x, y);

        this.tiles = new Tile[this.width][this.height];
        this.current = new Position();
        this.start = new Position();
        this.end = new Position();
        this.history = new ArrayList<Position>();
        this.direction = Direction.LEFT;
    }

    /**
     * posX and posY are the destination. Reports a loop when the destination, the current tile and
     * the last two history entries all lie in one segment, so a walk never spends four consecutive
     * tiles in one segment. With fewer than four history entries it never objects.
     */
    private boolean wouldCloseLoop(int posX, int posY) {
        boolean success = false;
        Tile immediateTile = tileAt(posX, posY);
        if (immediateTile == null) return success;
        if (this.history.size() < 4) return success;
        Segment immediateSegment = immediateTile.getSegment();
        if (immediateSegment == null) return success;

        if (getCurrentTile().getSegment() != immediateSegment) return success;
        // Visits exactly the last two entries, at indices size - 1 and size - 2.
        for (int i = this.history.size() - 1; i >= this.history.size() - 2; i--) {
            Position pos = this.history.get(i);
            Tile tile = tileAt(pos.x, pos.y);
            if (tile == null) return false;
            if (tile.getSegment() != immediateSegment) return false;
        }
        return true;
    }

    /**
     * Puts current at column -1 on the start row, where pointAt returns a fresh Position, and
     * restores history and direction to the constructor's values.
     */
    void reset() {
        history.clear();
        placeCurrent(-1, start.y);
        reversed = false;
        direction = Direction.LEFT;
    }

    /**
     * Looks one step across the segment grid from the current tile's segment. Returns null at the
     * grid edge or where the neighbouring slot holds only BLOCK tiles. current must be on a board
     * tile.
     */
    private Segment neighbourSegment(Direction dir) {
        Segment result = null;
        Segment seg = getCurrentTile().getSegment();
        if (seg == null) return result;
        switch (dir) {
            case UP:
                if (seg.row != 0) result = segments[seg.column][seg.row - 1];
                break;
            case RIGHT:
                if (seg.column != segments.length - 1) result = segments[seg.column + 1][seg.row];
                break;
            case DOWN:
                if (seg.row != segments[seg.column].length - 1) result = segments[seg.column][seg.row + 1];
                break;
            case LEFT:
                if (seg.column != 0) result = segments[seg.column - 1][seg.row];
                break;
        }
        return result;
    }

    /**
     * Each three tile columns form two segment columns: x % 3 of 0 or 1 shares an even segment
     * column, and x % 3 == 2 takes the odd column after it. Rows work the same way, so crossings
     * are 2x2, straights are 1x2 or 2x1, and a cell with both remainders 2 makes a 1x1 straight.
     * For example, x = 5 maps to 5 / 3 * 2 + 1 = 3, and width 8 gives 8 / 3 * 2 + 1 = 5 segment
     * columns.
     */
    public void buildSegments() {
        int cols = (width / 3 * 2 + 1);
        int rows = (height / 3 * 2 + 1);
        segments = new Segment[cols][rows];

        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) {
                Tile tile = tiles[x][y];
                // BLOCK tiles get no segment and create none. A slot's segment is created by the
                // first non-block tile mapped to it, in x-then-y order.
                if (tile.getType() != TileType.BLOCK) {
                    int segmentX = (x / 3 * 2) + (((x % 3) == 2) ? 1 : 0);
                    int segmentY = (y / 3 * 2) + (((y % 3) == 2) ? 1 : 0);
                    if (segments[segmentX][segmentY] == null)
                        segments[segmentX][segmentY] = new Segment(
                                ((((x % 3) == 2) || ((y % 3) == 2)) ? SegmentType.STRAIGHT : SegmentType.CROSSING),
                                segmentX, segmentY);
                    Segment segment = segments[segmentX][segmentY];
                    segment.addTile(tile);
                    tile.setSegment(segment);
                }
            }
    }

    /**
     * Sets current without touching history or direction; off-grid coordinates give a fresh
     * Position.
     */
    public void placeCurrent(int x, int y) {
        this.current = pointAt(x, y);
    }

    /**
     * Changes the existing start object, so references obtained earlier see the new values.
     */
    public void setStart(int x, int y) {
        this.start.x = x;
        this.start.y = y;
    }

    public void setEnd(int x, int y) {
        this.end.x = x;
        this.end.y = y;
    }

    /**
     * Replaces any tile already at (x, y). The new tile has no segment until buildSegments runs.
     */
    public Tile addTile(int x, int y, TileType type) {
        Tile tile = new Tile(type, x, y);
        this.tiles[x][y] = tile;
        return tile;
    }

    /**
     * A board cell with its passages: openings[from.ordinal()] lists the sides through which the
     * tile may be left after entering through side from.
     */
    class Tile {

        /**
         * One list per Direction constant, so this size has to match the number of constants in
         * Direction.
         */
        ArrayList<Direction>[] openings = new ArrayList[4];
        TileType type;
        int column, row;
        private Segment segment;

        public Tile(TileType type, int column, int row) {
            for (int i = 0; i < openings.length; i++) {
                openings[i] = new ArrayList<Direction>();
            }
            this.type = type;
            this.column = column;
            this.row = row;
        }

        public TileType getType() {
            return this.type;
        }

        /**
         * Duplicate openings are ignored, and the tile is returned so calls can be chained.
         */
        public Tile addOpening(Direction from, Direction to) {
            if (!openings[from.ordinal()].contains(to)) openings[from.ordinal()].add(to);
            return this;
        }

        public void setType(TileType type) {
            this.type = type;
        }

        /**
         * Passages are directional: an opening from LEFT to RIGHT does not imply one from RIGHT to
         * LEFT.
         */
        public boolean hasOpening(Direction from, Direction to) {
            return openings[from.ordinal()].contains(to);
        }

        public void setSegment(Segment segment) {
            this.segment = segment;
        }

        public Segment getSegment() {
            return segment;
        }

        public int getColumn() {
            return column;
        }

        public int getRow() {
            return row;
        }

    }

    /**
     * Names the four sides of a tile. A direction value is the side through which the walker
     * entered its tile, and the ordinals index Tile.openings.
     */
    enum Direction {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    enum TileType {
        STREET,
        BLOCK
    }

    /**
     * A small rectangular group of tiles, either a crossing or a straight piece.
     */
    public class Segment {
        SegmentType type;
        /**
         * Coordinates in the segments grid, not in tiles.
         */
        int column, row;
        /**
         * Filled by buildSegments in x-then-y order. A segment is created together with its first
         * tile, so this list is never empty.
         */
        ArrayList<Tile> tiles;

        public Segment(SegmentType type, int column, int row) {
            this.type = type;
            this.column = column;
            this.row = row;
            this.tiles = new ArrayList<Tile>();
        }

        /**
         * undoSegment keeps backing up through crossings, so a crossing never becomes its stopping
         * point.
         */
        boolean isCrossing() {
            return type == SegmentType.CROSSING;
        }

        public void addTile(Tile tile) {
            tiles.add(tile);
        }

        /**
         * Keeps the candidate furthest left and down. It replaces the candidate with a tile that
         * is strictly left and not higher, or not right and strictly lower. For a 2x2 segment with
         * tiles (0,0), (0,1), (1,0), (1,1) as column,row, the result is (0,1).
         */
        public Tile getSouthwestTile() {
            Tile tileHit = null;
            for (Tile hit : tiles)
                if (tileHit == null) {
                    tileHit = hit;
                } else if ((hit.column < tileHit.column) && (hit.row >= tileHit.row)) {
                    tileHit = hit;
                } else if ((hit.column <= tileHit.column) && (hit.row > tileHit.row)) {
                    tileHit = hit;
                }
            return tileHit;
        }

        /**
         * Mirror of getSouthwestTile toward the right and down; for the same 2x2 segment the
         * result is (1,1).
         */
        public Tile getSoutheastTile() {
            Tile tileHit = null;
            for (Tile hit : tiles)
                if (tileHit == null) {
                    tileHit = hit;
                } else if ((hit.column > tileHit.column) && (hit.row >= tileHit.row)) {
                    tileHit = hit;
                } else if ((hit.column >= tileHit.column) && (hit.row > tileHit.row)) {
                    tileHit = hit;
                }
            return tileHit;
        }

        /**
         * Prefers tiles further right, then higher; for the same 2x2 segment the result is (1,0).
         */
        public Tile getNortheastTile() {
            Tile tileHit = null;
            for (Tile hit : tiles)
                if (tileHit == null) {
                    tileHit = hit;
                } else if ((hit.column > tileHit.column) && (hit.row <= tileHit.row)) {
                    tileHit = hit;
                } else if ((hit.column >= tileHit.column) && (hit.row < tileHit.row)) {
                    tileHit = hit;
                }
            return tileHit;
        }

        /**
         * Prefers tiles further left, then higher; for the same 2x2 segment the first tile (0,0)
         * is kept.
         */
        public Tile getNorthwestTile() {
            Tile tileHit = null;
            for (Tile hit : tiles)
                if (tileHit == null) {
                    tileHit = hit;
                } else if ((hit.column < tileHit.column) && (hit.row <= tileHit.row)) {
                    tileHit = hit;
                } else if ((hit.column <= tileHit.column) && (hit.row < tileHit.row)) {
                    tileHit = hit;
                }
            return tileHit;
        }

        /**
         * Returns the segment's own list, not a copy.
         */
        public ArrayList<Tile> getTiles() {
            return tiles;
        }
    }

    /**
     * CROSSING marks the 2x2 segments, whose tile remainders modulo 3 are both below 2; every
     * other segment is STRAIGHT.
     */
    enum SegmentType {
        CROSSING,
        STRAIGHT
    }

}
