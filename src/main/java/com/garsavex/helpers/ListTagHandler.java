package com.garsavex.helpers;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders HTML lists that {@link Html#fromHtml} leaves to a tag handler: each {@code <li>} starts
 * a new line with a bullet, or with its number inside an {@code <ol>}. Nested lists are indented.
 */
public class ListTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: 0 for an unordered list, otherwise the number of the next item.
     */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                mLists.push("ol".equalsIgnoreCase(tag) ? 1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            startNewLine(output);
        } else if ("li".equalsIgnoreCase(tag)) {
            startNewLine(output);
            if (opening) {
                int depth = mLists.size();
                for (int i = 1; i < depth; i++) {
                    output.append("    ");
                }
                int next = mLists.isEmpty() ? 0 : mLists.pop();
                if (next == 0) {
                    output.append("\u2022 ");
                } else {
                    output.append(String.valueOf(next)).append(". ");
                    next++;
                }
                if (mLists.size() < depth) {
                    mLists.push(next);
                }
            }
        }
    }

    private static void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
