/*
 * Maps an entity type and subtype to a display label.
 */
package editors;

public interface EntityLabelProvider {
	String getLabel(int type, int subType);
}
