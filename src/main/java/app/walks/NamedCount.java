/*
 * Mutable pair of a text label and an integer count.
 */
package app.walks;

public class NamedCount {
    public String label;
    public int count;

    public NamedCount(String l, int c){
        label = l;
        count = c;
    }
}
