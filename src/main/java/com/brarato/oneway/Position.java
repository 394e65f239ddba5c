/*
 * Mutable integer grid coordinate with value equality, usable as a hash key.
 */
package com.brarato.oneway;

public class Position {

    public int x;
    public int y;

    public Position(){}

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        // The class must be exactly Position, so a subclass instance never equals one.
        if(o != null && o.getClass().equals(Position.class)) {
            Position p = (Position) o;
            return ((x == p.x) && (y == p.y));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // (1, 2) hashes to 33. Equal positions always hash alike, but (0, 31) and (1, 0) share 31.
        return 31 * x + y;
    }

    @Override
    protected Object clone() {
        return new Position(x, y);
    }

    @Override
    public String toString() {
        return "Position (X: " + x + " Y: " + y + ")";
    }
}
