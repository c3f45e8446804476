// Stands in for the platform: a listener to the clicks on a control.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ClickListener extends EventListener {
}
