/*
 * Stand-in for the csvgraphs library (not the real library): named chart colour sets.
 */
package csvgraphs

import java.awt.Color

class Colors {
    static Map<String, Color> warm = [red: new Color(0xC0392B), orange: new Color(0xE67E22), yellow: new Color(0xF1C40F),
                                      brown: new Color(0x8E5B2E), pink: new Color(0xE26A6A)]
}
