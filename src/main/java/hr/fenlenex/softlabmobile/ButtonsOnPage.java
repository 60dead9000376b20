/*
 * Plain holder for three integers given in order: horizontal, vertical and font size. The fields
 * are package-visible and can be changed.
 */
package hr.fenlenex.softlabmobile;

public class ButtonsOnPage {
    int Horizontal;
    int Vertical;
    int FontSize;
    ButtonsOnPage(int horizontal, int vertical, int fontSize){
        Horizontal = horizontal;
        Vertical = vertical;
        FontSize = fontSize;
    }
}
