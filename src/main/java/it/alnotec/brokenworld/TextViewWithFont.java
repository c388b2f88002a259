/*
 * A TextView that applies GameManager.tf in each of its three constructors, so instances built
 * from XML or in code show the game typeface without further setup.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithFont extends TextView {

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(GameManager.tf);
    }

    public TextViewWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(GameManager.tf);
    }

    public TextViewWithFont(Context context) {
        super(context);
        this.setTypeface(GameManager.tf);
    }
}
