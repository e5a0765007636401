package binding;

import java.util.List;

/** A data-binding mapper: lists the mappers it depends on. */
public abstract class BaseMapper {
    public abstract List getDependencies();
}
