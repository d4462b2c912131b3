/* Stand-in for the host platform: the F7 editor of an account field (the finance extension's base data editor). */
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class AccountEdit extends BasedataEdit {
}
