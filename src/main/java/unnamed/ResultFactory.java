package unnamed;

import java.util.Map;

public interface ResultFactory {
    ResultEntry create(ResponseSource response, Map cache, EntryIndex index);
}
