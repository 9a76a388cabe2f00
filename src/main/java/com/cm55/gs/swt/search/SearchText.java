/*
 * Search box built on NameTextField that turns edits into events. In immediate mode every
 * modification fires TextChangedEvent with the current text. Otherwise edits fire TextClearedEvent
 * and only Return fires TextChangedEvent. SearchPanel starts or clears its Searcher on these.
 */
package com.cm55.gs.swt.search;

import com.cm55.gs.swt.input.NameTextField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SearchText extends NameTextField {

    public class SearchTextEvent {}
    public class TextChangedEvent extends  SearchTextEvent {
        private TextChangedEvent(String text) {
            this.text = text;
        }

        public final String text;
    }
    public class TextClearedEvent  extends  SearchTextEvent {
    }

    /**
     * Off by default, so searches run only on Return.
     */
    private boolean immediate = false;

    public SearchText() {
        // A search box never flags its input as invalid: drop the name-field checks.
        fieldFlags = 0;
        // Return starts the search here instead of moving to the next field.
        traverseEnabled = false;
    }

    @Override
    public Control createControl(final Composite parent) {
        final Control control =  super.createControl(parent);
        control.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    // In immediate mode modifyText has already fired for the current text, so
                    // Return adds nothing.
                    if (!immediate) {
                        fire(new TextChangedEvent(getText()));
                    }
                }
            }
        });
        return control;
    }

    @Override
    protected void modifyText(ModifyEvent event) {
        if (immediate) fire(new TextChangedEvent(getText()));
        else  fire(new TextClearedEvent());
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public void setDefault(String text) {
        setText(text);
        // Selecting the default lets the first keystroke replace it.
        selectAll();
    }
}
