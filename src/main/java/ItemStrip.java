/*
 * Lays out six list cells in a fixed row and draws only the first count of them. It also draws two
 * copies of one arrow sprite, one above and one below the strip, centered on the selected cell.
 * The constructor fits the spacing to the given width and positions every cell once. removeItem
 * shifts content left instead of moving cells. Any change to selected needs updateArrows
 * afterwards, which resetSelection does.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Horizontal strip of up to six items with two arrow sprites
 * centered on the selected item.
 */
public final class ItemStrip extends Widget {

    /**
     * All six cells are built up front. count says how many hold content and are painted, while
     * update reaches all six.
     */
    ListCell[] items = new ListCell[6];
    int selected;
    int count;
    private int capacity;
    int spacing;

    private Sprite leftArrow;
    private Sprite rightArrow;

    public ItemStrip(int mainW, int mainH, int x, int y, int width, int spacing) {
        for (int i = 0; i < 6; i++) {
            items[i] = new ListCell(Config.cellFont, 2, 2,
                    new CellStyle(Config.cellFrameImage, Config.cellFillColor, Config.cellBorderColor,
                        Config.cellTextColor, Config.cellSelectedFillColor, Config.cellSelectedBorderColor,
                        Config.cellSelectedTextColor, 0, Config.cellShadowColor),
                    -1000, -1000);
        }
        capacity = 6;
        selected = 0;
        height = items[0].height;

        // left arrow sprite
        leftArrow = new Sprite(Config.arrowImage, 2, 1, 0, 1);
        leftArrow.frame = 0;
        // Puts the sprite above the strip by its own height plus an eighth of it as a gap, e.g.
        // height 16 gives posY -18.
        leftArrow.posY = -(leftArrow.height + leftArrow.height / 8);

        // right arrow sprite
        rightArrow = new Sprite(Config.arrowImage, 2, 1, 0, 1);
        rightArrow.frame = 1;
        rightArrow.posY = height + leftArrow.height / 8;

        setBounds(0, x, y, width);
        // Shrinks the spacing when six cells and seven gaps overflow the width. With width 200,
        // cell width 30 and spacing 6, 222 is needed, so spacing becomes (200-180)/7 = 2.
        if (width < capacity * items[0].width + spacing * (capacity + 1)) {
            this.spacing = (width - capacity * items[0].width) / (capacity + 1);
        } else {
            this.spacing = spacing;
        }
        for (int i = 0; i < 6; i++) {
            items[i].posX = (items[0].width + this.spacing) * i;
        }
        // Covers all six cells, so with cell width 30 and spacing 2 this is 190; removeItem later
        // recomputes it from count.
        this.width = (items[0].width + this.spacing) * 6 - this.spacing;
        updateArrows();
    }

    @Override
    public final void update(int p1, int p2, int p3, int p4) {
        for (int i = 0; i < capacity; i++) {
            items[i].update(p1, p2, p3, p4);
        }
        leftArrow.update(p1, p2, p3, p4);
        rightArrow.update(p1, p2, p3, p4);
    }

    public final void setItem(int index, String label, int id) {
        items[index].setContent(label, id);
    }

    public final void removeItem(int index) {
        if (count > 0) {
            // Copies caption, id and value of each later cell one step left. The old last cell
            // keeps its content but falls outside count, so it is no longer painted.
            if (index < count - 1) {
                for (int i = index; i < count - 1; i++) {
                    items[i].setContent(items[i + 1].caption.text, items[i + 1].id);
                    items[i].value = items[i + 1].value;
                }
            }
            count--;
            resetSelection();
            width = (items[0].width + spacing) * count - spacing;
        }
    }

    public final void updateArrows() {
        // Centers each arrow on the selected cell: a cell at 64 of width 30 and an arrow of width
        // 10 give 74.
        leftArrow.posX = items[selected].posX + (items[selected].width - leftArrow.width) / 2;
        rightArrow.posX = items[selected].posX + (items[selected].width - rightArrow.width) / 2;
    }

    public final int getSelectedId() {
        return items[selected].id;
    }

    public final int indexOf(int id) {
        // Scans only the counted cells and returns the first match, or -1 when the id is absent.
        for (int i = 0; i < count; i++) {
            if (items[i].id == id) return i;
        }
        return -1;
    }

    public final void resetSelection() {
        selected = 0;
        updateArrows();
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            items[i].drawAt(posY, posX, g);
        }
        leftArrow.draw(posY, posX, 0, 0, 0, 0, g);
        rightArrow.draw(posY, posX, 0, 0, 0, 0, g);
    }
}
