/*
 * Check box with a third, semi-checked state, shown by having its model report armed, pressed and
 * selected all at once.
 */
package widgets;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

public class TriStateCheckBox extends JCheckBox {
    /**
     * Set only by setSemiChecked, and cleared by setSelected or by the next press.
     */
    private boolean semiChecked;

    public TriStateCheckBox(String text) {
        super(text);
        this.setModel(new JToggleButton.ToggleButtonModel() {
            @Override
            public boolean isArmed() {
                // While the box is semi-checked, this and the other two getters report true,
                // whatever the underlying state.
                if(!semiChecked && !super.isArmed())
                    return false;
                return true;
            }

            @Override
            public boolean isPressed() {
                if(!semiChecked && !super.isPressed())
                    return false;
                return true;
            }

            @Override
            public void setArmed(boolean b) {
                // Arming starts every press. It leaves the semi-checked state unchecked, so the
                // click then checks the box and fires its action.
                if (b && semiChecked) {
                    semiChecked = false;
                    super.setSelected(false);
                }
                super.setArmed(b);
            }

            @Override
            public boolean isSelected() {
                if(!semiChecked && !super.isSelected())
                    return false;
                return true;
            }
        });
    }

    public void setSemiChecked() {
        semiChecked = true;
        repaint();
    }

    @Override
    public void setSelected(boolean b) {
        // Any explicit selection ends the semi-checked state before the model is updated, so
        // isSelected then reports only b.
        semiChecked = false;
        repaint();
        super.setSelected(b);
    }
}
