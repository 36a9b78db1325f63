/*
 * Replacement for the runtime-permission library (see e_2): turns each trigger into one Boolean,
 * whether every permission is granted.
 */
package b.d.a;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public final class d_2 implements ObservableTransformer<Object, Boolean> {
    private final e_2 helper;
    private final String[] permissions;

    public d_2(e_2 helper, String[] permissions) {
        this.helper = helper;
        this.permissions = permissions;
    }

    @Override
    public ObservableSource<Boolean> apply(Observable<Object> triggers) {
        return triggers.flatMap(trigger -> helper.request(permissions));
    }
}
