/*
 * Stand-in for the host platform: formula input of the designer's formula dialogs: text is
 * inserted at the cursor position the client posted for the expression field (in the clicked
 * control's view state), or at its end; the cursor is then placed after the inserted text.
 */
package kd.bos.designer.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String controlKey, String fieldKey, String text) {
        Object current = view.getModel().getValue(fieldKey);
        String value = current == null ? "" : current.toString();
        int pos = value.length();
        IClientViewProxy client = view.getService(IClientViewProxy.class);
        Object state = client.getViewState(controlKey);
        if (state instanceof Map && ((Map<?, ?>) state).get(fieldKey) instanceof Number) {
            pos = Math.max(0, Math.min(value.length(), ((Number) ((Map<?, ?>) state).get(fieldKey)).intValue()));
        }
        view.getModel().setValue(fieldKey, value.substring(0, pos) + text + value.substring(pos));
        Map<String, Object> cursor = new HashMap<>();
        cursor.put("ctrlKey", fieldKey);
        cursor.put("cursorIndex", pos + text.length());
        client.addAction("setTextareaCursorPosition", cursor);
    }
}
