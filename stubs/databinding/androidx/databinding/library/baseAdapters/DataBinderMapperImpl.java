// Stand-in for the mapper of androidx.databinding:databinding-adapters, which no registry here
// serves: the app's DataBinderMapperImpl lists an instance of it; nothing else is called.
package androidx.databinding.library.baseAdapters;

public class DataBinderMapperImpl {
}
