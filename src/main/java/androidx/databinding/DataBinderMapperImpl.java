/*
 * Registers the app's generated mapper in the constructor, so the merged lookup starts with it and
 * the mappers it brings.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name: it hands each layout to the app's own mapper and
 * the mappers that one depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.cyvetec.greentest.DataBinderMapperImpl());
    }
}
