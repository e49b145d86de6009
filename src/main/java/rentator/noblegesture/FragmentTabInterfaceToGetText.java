/*
 * Declares one method that returns text from an implementing object.
 */
package rentator.noblegesture;

public interface FragmentTabInterfaceToGetText {
    public abstract String getText();
}
