package run.halo.app.infra;

import java.util.ArrayList;

/**
 * Stands in for the Halo host: the newest conditions of a status, oldest first.
 */
public class ConditionList extends ArrayList<Condition> {

    private static final int LIMIT = 20;

    public void addAndEvictFIFO(Condition condition) {
        add(condition);
        while (size() > LIMIT) {
            remove(0);
        }
    }
}
