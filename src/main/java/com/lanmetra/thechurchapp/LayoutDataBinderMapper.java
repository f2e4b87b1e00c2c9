/*
 * Maps the app's data-bound layouts to their binding classes for the data binding library. A
 * layout resource id is first turned into a local code through layoutIds. The root view's tag,
 * which names the layout folder and file, then chooses among the bindings for that layout, so one
 * layout can yield a default, landscape or sw720dp binding. Root tags are turned back into layout
 * ids through tagLayoutIds, and collectDependencies names the library's base-adapter mapper as the
 * only dependency.
 */
package com.lanmetra.thechurchapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.binding.AppMenuIconHeaderBinding;
import com.lanmetra.thechurchapp.binding.AppMenuIconHeaderWithSettingsBinding;
import com.lanmetra.thechurchapp.binding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.binding.HeaderItemBinding;
import com.lanmetra.thechurchapp.binding.LaunchBinding;
import com.lanmetra.thechurchapp.binding.MediaAlbumViewBinding;
import com.lanmetra.thechurchapp.binding.MediaBackgroundViewBinding;
import com.lanmetra.thechurchapp.binding.MediaBottomControlsBinding;
import com.lanmetra.thechurchapp.binding.MediaBottomControlsLandBinding;
import com.lanmetra.thechurchapp.binding.MediaBottomControlsSw720dpBinding;
import com.lanmetra.thechurchapp.binding.MediaInfoViewBinding;
import com.lanmetra.thechurchapp.binding.MediaInfoViewLandBinding;
import com.lanmetra.thechurchapp.binding.MediaLayoutBinding;
import com.lanmetra.thechurchapp.binding.MediaVideoBinding;
import com.lanmetra.thechurchapp.onenewman.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutDataBinderMapper extends DataBinderMapper {
  /**
   * Local codes 1 to 11, one per layout, used only as switch keys; 0 stays free because a missing
   * key reads as 0.
   */
  final static int LAYOUT_APPMENUICONHEADER = 1;

  final static int LAYOUT_APPMENUICONHEADERWITHSETTINGS = 2;

  final static int LAYOUT_CONNECTIONBAR = 3;

  final static int LAYOUT_MEDIAALBUMVIEW = 4;

  final static int LAYOUT_MEDIABACKGROUNDVIEW = 5;

  final static int LAYOUT_MEDIABOTTOMCONTROLS = 6;

  final static int LAYOUT_MEDIAINFOVIEW = 7;

  final static int LAYOUT_MEDIALAYOUT = 8;

  final static int LAYOUT_MEDIAVIDEOFRAME = 9;

  final static int LAYOUT_SETTINGSICONHEADER = 10;

  final static int LAYOUT_SPLASH = 11;

  /**
   * Maps layout resource id to local code; SparseIntArray.get gives 0 for an id not in the table.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(11);

  static {
    layoutIds.put(R.layout.app_menu_icon_header, LAYOUT_APPMENUICONHEADER);
    layoutIds.put(R.layout.app_menu_icon_header_with_settings, LAYOUT_APPMENUICONHEADERWITHSETTINGS);
    layoutIds.put(R.layout.connection_bar, LAYOUT_CONNECTIONBAR);
    layoutIds.put(R.layout.media_album_view, LAYOUT_MEDIAALBUMVIEW);
    layoutIds.put(R.layout.media_background_view, LAYOUT_MEDIABACKGROUNDVIEW);
    layoutIds.put(R.layout.media_bottom_controls, LAYOUT_MEDIABOTTOMCONTROLS);
    layoutIds.put(R.layout.media_info_view, LAYOUT_MEDIAINFOVIEW);
    layoutIds.put(R.layout.media_layout, LAYOUT_MEDIALAYOUT);
    layoutIds.put(R.layout.media_video_frame, LAYOUT_MEDIAVIDEOFRAME);
    layoutIds.put(R.layout.settings_icon_header, LAYOUT_SETTINGSICONHEADER);
    layoutIds.put(R.layout.splash, LAYOUT_SPLASH);
  }

  /**
   * The root tags of the bound layouts, one per qualifier folder, and their layout ids.
   */
  private static final HashMap<String, Integer> tagLayoutIds = new HashMap<String, Integer>(14);

  static {
    // Fourteen tags for eleven layouts, because media_bottom_controls has three folder variants
    // and media_info_view has two.
    tagLayoutIds.put("layout/app_menu_icon_header_0", R.layout.app_menu_icon_header);
    tagLayoutIds.put("layout/app_menu_icon_header_with_settings_0", R.layout.app_menu_icon_header_with_settings);
    tagLayoutIds.put("layout/connection_bar_0", R.layout.connection_bar);
    tagLayoutIds.put("layout/media_album_view_0", R.layout.media_album_view);
    tagLayoutIds.put("layout/media_background_view_0", R.layout.media_background_view);
    tagLayoutIds.put("layout/media_bottom_controls_0", R.layout.media_bottom_controls);
    tagLayoutIds.put("layout-land/media_bottom_controls_0", R.layout.media_bottom_controls);
    tagLayoutIds.put("layout-sw720dp/media_bottom_controls_0", R.layout.media_bottom_controls);
    tagLayoutIds.put("layout/media_info_view_0", R.layout.media_info_view);
    tagLayoutIds.put("layout-land/media_info_view_0", R.layout.media_info_view);
    tagLayoutIds.put("layout/media_layout_0", R.layout.media_layout);
    tagLayoutIds.put("layout/media_video_frame_0", R.layout.media_video_frame);
    tagLayoutIds.put("layout/settings_icon_header_0", R.layout.settings_icon_header);
    tagLayoutIds.put("layout/splash_0", R.layout.splash);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // A result of 0 means the id is not one of these layouts, and the method returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A bound root view must carry its tag, since the tag is what chooses the binding class.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the tags of its own layout, so a view tagged for another layout or
      // folder throws instead of getting the wrong binding.
      switch(localizedLayoutId) {
        case  LAYOUT_APPMENUICONHEADER: {
          if("layout/app_menu_icon_header_0".equals(tag)) {
            return new AppMenuIconHeaderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_menu_icon_header is invalid. Received: " + tag);
        }
        case  LAYOUT_APPMENUICONHEADERWITHSETTINGS: {
          if("layout/app_menu_icon_header_with_settings_0".equals(tag)) {
            return new AppMenuIconHeaderWithSettingsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_menu_icon_header_with_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CONNECTIONBAR: {
          if("layout/connection_bar_0".equals(tag)) {
            return new ConnectionBarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAALBUMVIEW: {
          if("layout/media_album_view_0".equals(tag)) {
            // This binding takes an array of root views, so the single view is wrapped in one;
            // media_background_view, media_layout and media_video_frame do the same.
            return new MediaAlbumViewBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABACKGROUNDVIEW: {
          if("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABOTTOMCONTROLS: {
          if("layout/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsBinding(bindingComponent, view);
          }
          // The tag picks the variant, e.g. a view inflated from layout-land gets
          // MediaBottomControlsLandBinding rather than the default one.
          if("layout-land/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsLandBinding(bindingComponent, view);
          }
          // Views from the sw720dp folder get their own binding class.
          if("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsSw720dpBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAINFOVIEW: {
          if("layout/media_info_view_0".equals(tag)) {
            return new MediaInfoViewBinding(bindingComponent, view);
          }
          // The landscape info view also has its own binding class.
          if("layout-land/media_info_view_0".equals(tag)) {
            return new MediaInfoViewLandBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIALAYOUT: {
          if("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAVIDEOFRAME: {
          if("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGSICONHEADER: {
          if("layout/settings_icon_header_0".equals(tag)) {
            // settings_icon_header is bound by HeaderItemBinding, whose name differs from the
            // layout's.
            return new HeaderItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
        }
        case  LAYOUT_SPLASH: {
          if("layout/splash_0".equals(tag)) {
            // splash likewise maps to LaunchBinding.
            return new LaunchBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // With no views there is nothing to bind, and null is returned before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the whole array is passed to the binding.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only the four array-taking layouts are handled here; any other known layout falls through
      // to null.
      switch(localizedLayoutId) {
        case  LAYOUT_MEDIAALBUMVIEW: {
          if("layout/media_album_view_0".equals(tag)) {
            return new MediaAlbumViewBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABACKGROUNDVIEW: {
          if("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIALAYOUT: {
          if("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAVIDEOFRAME: {
          if("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * The layout id for a root tag, or 0 when the tag is not one of this module's layouts.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag is treated like an unknown one.
    Integer layoutId = tag == null ? null : tagLayoutIds.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  /**
   * The bindings' variables are known only by their ids here, so no name is given for any.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The base-adapter mapper of the data binding library is the single dependency, created anew
    // on each call.
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
