package com.talrero.jms.naming;

/**
 * A Java Object to be used as values of Subcontext bindings in the Context
 * backing store.
 */
public final class SubcontextRef
{
    /**
     * The reference must be non-null, because equals and hashCode call methods on it.
     */
    private final String _reference;

    /**
     * Create a new SubcontextRef instance.
     * 
     * @param reference
     *                the reference for the object
     */
    public SubcontextRef(String reference)
    {
        _reference = reference;
    }

    /**
     * Returns a String of the object's reference. The way that the reference
     * string is built is implementation-dependent. This method may be used by
     * naming service provider code for such purposes as to locate the object's
     * binding in the Naming service.
     * 
     * @return the reference for this object
     */
    public String getReference()
    {
        return _reference;
    }

    /**
     * Compares this SubcontextRef instance with the specified object.
     * 
     * @return true if this object and the specified object's reference are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof SubcontextRef))
        {
            return false;
        }
        // The class is final, so this check always agrees with the instanceof test above.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        String ref = ((SubcontextRef)obj).getReference();
        if (!_reference.equals(ref))
        {
            return false;
        }
        return true;
    }

    /**
     * Generates a hash code. In keeping with the hash table contract, if the
     * {@link #equals equals()} method returns true for two SubcontextRef
     * instances, then this method returns the same integer when called from
     * either instance.
     * 
     * @return the hash code for this object
     */
    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        // Equal references give equal hashes. For reference "a" (hash 97) the result is 31 * 97 =
        // 3007.
        return PRIME * _reference.hashCode();
    }
}
