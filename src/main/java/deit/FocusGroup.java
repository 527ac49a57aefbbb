/*
 * Keeps keyboard focus among an ordered list of child components: one child at a time is pressed,
 * UP and DOWN move focus to the nearest visible child, and only pressed children get tick calls.
 * setChildren adopts the array and focuses the first child; suspend and resume release and later
 * re-press the focused child, and isPressed is false in between. The focused child is painted last
 * so it lands on top of any overlap.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FocusGroup extends Component {

    private Component[] children = new Component[0];
    /**
     * Index into children of the focused child.
     */
    private int selected = 0;
    /**
     * -1 while not suspended; otherwise the index to re-press on resume.
     */
    private int suspendedIndex = -1;

    public final void setChildren(Component[] components) {
        children = components;
        // The clip takes the group's bounds as they are at this call.
        clip.set(left, top, width, height);

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Each child links back to this group as its parent.
                children[i].parent = this;
            }
        }

        // The old index may lie past the end of the new array, so focus starts again at 0.
        selected = 0;
        // Focus on child 0 is set up before any input arrives.
        switchTo(0);
    }

    private void switchTo(int index) {
        // Releasing before pressing keeps exactly one child pressed; index must lie inside the
        // array.
        if (children != null) {
            children[selected].release();
            selected = index;
            children[selected].press();
        }
    }

    public final void paint(Graphics g) {
        if (children != null) {
            // Two passes: all other children first, then the focused one, so it is drawn over
            // them.
            for (int i = 0; i < children.length; i++) {
                if (i != selected) {
                    children[i].render(g, left, top);
                }
            }
        }

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (i == selected) {
                    children[i].render(g, left, top);
                }
            }
        }
    }

    public final void tick() {
        // Children tick before the group reads keys, so a focused child can consume UP or DOWN
        // first.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isPressed()) {
                    children[i].tick();
                }
            }
        }

        // Searches forward for the next visible child, skipping hidden ones; e.g. with focus on 1,
        // child 2 hidden and child 3 visible, focus goes to 3. With no visible child after it,
        // focus stays.
        if (Engine.consumeKey(Canvas.DOWN) && children != null) {
            for (int i = selected + 1; i < children.length; i++) {
                if (children[i].visible) {
                    switchTo(i);
                    break;
                }
            }
        }

        // UP is checked on the same tick as DOWN, so both keys can act in one tick.
        if (Engine.consumeKey(Canvas.UP) && children != null) {
            for (int i = selected - 1; i >= 0; i--) {
                if (children[i].visible) {
                    switchTo(i);
                    break;
                }
            }
        }
    }

    public final void suspend() {
        // Records the focused index so resume can restore it.
        suspendedIndex = selected;
        if (children != null) {
            children[selected].release();
        }
    }

    public final void resume() {
        // Does nothing unless suspend came first; afterwards the marker goes back to -1.
        if (suspendedIndex != -1 && children != null) {
            children[suspendedIndex].press();
            suspendedIndex = -1;
        }
    }

    public final boolean isPressed() {
        if (suspendedIndex == -1) {
            return true;
        } else {
            return false;
        }
    }
}
