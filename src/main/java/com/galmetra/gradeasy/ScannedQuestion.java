/*
 * Holds the bubbles of one answer row, inserting each in ascending X order so that list index
 * matches column position when rows are graded.
 */
package com.galmetra.gradeasy;

import java.util.ArrayList;
import java.util.Collection;

public class ScannedQuestion {
    private ArrayList<ScannedBubble> _scannedBubbles;

    public ScannedQuestion() {
        _scannedBubbles = new ArrayList<>();
    }

    /**
     * Places the bubble before the first one with a larger X, so equal X values keep arrival
     * order; Xs 10 and 30 plus a new 20 give 10, 20, 30.
     */
    public void addScannedBubble(ScannedBubble scannedBubble) {
        // Keep the bubbles sorted by X
        if (_scannedBubbles.size() == 0) {
            _scannedBubbles.add(scannedBubble);
        }
        else {
            boolean added = false;

            for (int i = 0; i < _scannedBubbles.size(); i++) {
                ScannedBubble currentBubble = _scannedBubbles.get(i);

                if (scannedBubble.getX() < currentBubble.getX()) {
                    _scannedBubbles.add(i, scannedBubble);
                    added = true;
                    break;
                }
            }

            if (!added) {
                _scannedBubbles.add(scannedBubble);
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this row.
     */
    public ArrayList<ScannedBubble> getScannedBubbles() {
        return _scannedBubbles;
    }

    public void removeScannedBubbles(Collection<ScannedBubble> scannedBubbles) {
        // removeAll matches by equals, which ScannedBubble does not override, so only the same
        // instances are removed.
        _scannedBubbles.removeAll(scannedBubbles);
    }

    /**
     * Takes the caller's list without re-sorting, so its order becomes the row's column order.
     */
    public void setScannedBubbles(ArrayList<ScannedBubble> scannedBubbles) {
        this._scannedBubbles = scannedBubbles;
    }
}
