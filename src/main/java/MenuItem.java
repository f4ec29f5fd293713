/*
 * Node of a menu tree: addChild creates a child with the given code, kind and label, links it back
 * to this node and gives it this node's header and footer strings.
 */
import java.util.Vector;

public final class MenuItem {
    MenuItem parent;
    MenuItem root;
    byte kind;
    int code;
    String label;
    String footer;
    String header;
    Vector children;
    public MenuItem() {
        children = new Vector();
    }
    public final MenuItem addChild(int code, byte kind, String label) {
        MenuItem item = new MenuItem();
        item.code = code;
        item.kind = kind;
        item.label = label;
        item.parent = this;
        item.header = header;
        item.footer = footer;
        children.addElement(item);
        return item;
    }
}
