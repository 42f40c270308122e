/*
 * Reads and replaces, through reflection, the cmap field declared on the PDFBox PDFont class, and
 * reads a Map field, chosen by name, out of a CMap object. A caller can take a font's CMap with
 * extractCMapFromFont, pull one of its maps with extractMapFromCMap, or swap in another CMap with
 * alterCMapFromFont. Exceptions inside the reflective steps are printed and come back as null or
 * false.
 */
package aldenix.font;

import java.lang.reflect.Field;
import java.util.Map;

import org.fontbox.cmap.CMap;
import org.pdfbox.pdmodel.font.PDFont;

/**
 * Classe primordiale de modification et d'accease des attribues internes de
 * certain class PDFbox.
 */
public class HackerPDFont {

    /**
     * Method to extract CMAP from font.
     * 
     */

    public static CMap extractCMapFromFont(PDFont font) {

        // A null font throws NullPointerException here, outside the try. getDeclaredField sees
        // only fields declared by the exact class, so the loop climbs from the runtime subclass up
        // to PDFont itself.
        Class fontClass = font.getClass();
        CMap cmap = null;
        while (!fontClass.getName().equals("org.pdfbox.pdmodel.font.PDFont")) {
            fontClass = fontClass.getSuperclass();
        }
        try {

            Field field = fontClass.getDeclaredField("cmap");
            field.setAccessible(true);

            cmap = (CMap) field.get(font);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return cmap;

    }

    /**
     * Method to alter CMAP from font.
     * 
     */

    public static boolean alterCMapFromFont(PDFont font, CMap cmap) {

        Class fontClass = font.getClass();
        while (!fontClass.getName().equals("org.pdfbox.pdmodel.font.PDFont")) {
            fontClass = fontClass.getSuperclass();
        }
        try {

            Field field = fontClass.getDeclaredField("cmap");
            field.setAccessible(true);

            field.set(font, cmap);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

    }

    /**
     * Method to extract Map from CMAP.
     * 
     */

    public static Map extractMapFromCMap(CMap cmap, String mapName) {

        Class cmapClass = cmap.getClass();
        Map map = null;
        try {

            // The field is looked up on the runtime class only, with no climb to superclasses, so
            // mapName must name a field declared by that exact class. Otherwise the exception is
            // printed and null is returned.
            Field field = cmapClass.getDeclaredField(mapName);
            field.setAccessible(true);

            map = (Map) field.get(cmap);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return map;

    }
}
