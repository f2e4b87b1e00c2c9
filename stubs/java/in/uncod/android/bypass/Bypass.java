// Stand-in for Bypass, a Markdown renderer that no registry serves: the served Markwon does the rendering into spans.
package in.uncod.android.bypass;

import android.content.Context;

import androidx.annotation.NonNull;

import org.commonmark.node.ThematicBreak;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.core.MarkwonTheme;

public class Bypass {
    public static class Options {
        private Integer blockQuoteColor;
        private boolean hruleEnabled = true;

        public Options setBlockQuoteColor(int color) {
            blockQuoteColor = color;
            return this;
        }

        public Options setHruleEnabled(boolean enabled) {
            hruleEnabled = enabled;
            return this;
        }
    }

    private final Markwon markwon;

    public Bypass(Context context, final Options options) {
        markwon = Markwon.builder(context).usePlugin(new AbstractMarkwonPlugin() {
            @Override
            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                if (options.blockQuoteColor != null) {
                    builder.blockQuoteColor(options.blockQuoteColor);
                }
            }

            @Override
            public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                if (!options.hruleEnabled) {
                    builder.setFactory(ThematicBreak.class, null);
                }
            }
        }).build();
    }

    public CharSequence markdownToSpannable(String markdown) {
        return markwon.toMarkdown(markdown);
    }
}
