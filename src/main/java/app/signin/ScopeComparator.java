package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Has no state, so the single INSTANCE is shared. Both arguments must be Scope, or the cast throws
 * ClassCastException. Order follows compareTo on getScopeUri().
 */
public final class ScopeComparator implements Comparator
{
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator()
    {
    }

    @Override
    public final int compare(Object first, Object second)
    {
        Scope firstScope = (Scope)first;
        Scope secondScope = (Scope)second;
        return firstScope.getScopeUri().compareTo(secondScope.getScopeUri());
    }
}
