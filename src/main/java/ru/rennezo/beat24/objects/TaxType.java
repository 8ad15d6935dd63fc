/*
 * DataObject subclass whose string form is its inherited description.
 */
package ru.rennezo.beat24.objects;

public class TaxType extends DataObject {

    @Override
    public String toString() {
        return description;
    }
}
