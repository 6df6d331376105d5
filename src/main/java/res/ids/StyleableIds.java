/*
 * Holds integer arrays of attribute ids grouped under named keys, plus small index constants that
 * select positions within such arrays.
 */
package res.ids;

public final class StyleableIds {
    /**
     * The index constants repeat values, 0 and 1 each twice, so two names can address the same
     * position.
     */
    public static final int zeroConst = 0;
    public static final int oneConst = 1;
    public static final int twoConst = 2;
    public static final int zeroAltConst = 0;
    public static final int oneAltConst = 1;
    /**
     * The arrays are final references but their elements can still be written, and a change would
     * be seen by every reader.
     */
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903093, 2130903636};
    public static final int[] FontFamily = {2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903526, 2130903535, 2130903536, 2130903537, 2130904235};
    public static final int[] Fragment = {16842755, 16842960, 16842961};
    public static final int[] FragmentContainerView = {16842755, 16842961};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
}
