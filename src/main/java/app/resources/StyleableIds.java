/*
 * Holds one fixed table of integer attribute ids, shared as a public static array.
 */
package app.resources;

public abstract class StyleableIds {

    public final static int[] attrIds = {16842948, 16842987, 16842993, 2130903507, 2130903508, 2130903509,
            2130903510, 2130903511, 2130903662, 2130903965, 2130904021, 2130904032};
}
