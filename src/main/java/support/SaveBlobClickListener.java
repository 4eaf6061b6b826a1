/*
 * Saves the page's base64 data under the name typed in the Save As dialog when OK is pressed,
 * reporting any IOException as a long toast instead of crashing.
 */
package support;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.webbridge.JsBridge;

import java.io.IOException;

public final class SaveBlobClickListener implements DialogInterface.OnClickListener {
    public final JsBridge bridge;
    public final String base64Data;
    public final String mimeType;
    public final EditText nameField;
    public final int kind;

    public SaveBlobClickListener(JsBridge bridge, String base64Data, String mimeType, EditText nameField, int kind) {
        this.bridge = bridge;
        this.base64Data = base64Data;
        this.mimeType = mimeType;
        this.nameField = nameField;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // A missing text becomes an empty name, which JsBridge.saveBase64File turns into the error
        // toast below.
        String fileName = nameField.getText() == null ? "" : nameField.getText().toString().trim();
        try {
            JsBridge.saveBase64File(bridge, base64Data, mimeType, fileName);
        } catch (IOException e) {
            Toast.makeText(bridge.context, "Impossibile salvare il file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
