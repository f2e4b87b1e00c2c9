package androidx.databinding;

/**
 * The class DataBindingUtil looks up (the data-binding compiler generates it): it hands the
 * app's layouts to the app's mapper, LayoutDataBinderMapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Package-private, so only code in androidx.databinding can create this mapper.
     */
    DataBinderMapperImpl() {
        // The app's layouts are the only ones this merged mapper adds.
        addMapper(new com.lanmetra.thechurchapp.LayoutDataBinderMapper());
    }
}
