package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;

import com.lanmetra.thechurchapp.R;
import org.junit.Test;

/** WindowInsetFitterView reads its eight flags by literal index; the styleable must keep that order. */
public class WindowInsetFitterViewStyleableTest {

    @Test
    public void flagsSitAtTheIndicesTheViewReads() {
        assertEquals(8, R.styleable.WindowInsetFitterView.length);
        assertEquals(0, R.styleable.WindowInsetFitterView_fitBottom);
        assertEquals(1, R.styleable.WindowInsetFitterView_fitLeft);
        assertEquals(2, R.styleable.WindowInsetFitterView_fitRight);
        assertEquals(3, R.styleable.WindowInsetFitterView_fitTop);
        assertEquals(4, R.styleable.WindowInsetFitterView_padChildBottom);
        assertEquals(5, R.styleable.WindowInsetFitterView_padChildLeft);
        assertEquals(6, R.styleable.WindowInsetFitterView_padChildRight);
        assertEquals(7, R.styleable.WindowInsetFitterView_padChildTop);
    }
}
