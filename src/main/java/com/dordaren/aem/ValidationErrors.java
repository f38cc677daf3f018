package com.dordaren.aem;

import java.util.Collection;
import java.util.Date;

/**
 * Encapsulates the results of a validation
 * <p/>
 */
public class ValidationErrors {

    /**
     * Set when the object is constructed, not when the validation ran.
     */
    private final Date validationDate = new Date();

    private final Collection<ComponentErrors> errors;


    /**
     * @return validation date
     */
    public Date getValidationDate() {
        // Returns a copy, so callers cannot change the stored date.
        return new Date(validationDate.getTime());
    }

    public ValidationErrors(final Collection<ComponentErrors> errors) {
        // The collection is held as passed, without copying.
        this.errors = errors;
    }


    /**
     * @return list of erroneous components in given page
     */
    public Collection<ComponentErrors> getErrors() {
        return errors;
    }


    @Override
    public String toString() {
        return "ValidationErrors(" + "validationDate=" + getValidationDate() + ", errors=" + getErrors() + ")";
    }

}
