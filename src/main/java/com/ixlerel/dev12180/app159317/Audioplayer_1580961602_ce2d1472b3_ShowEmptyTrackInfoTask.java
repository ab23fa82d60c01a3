/*
 * Runnable that opens dialog 2 to edit one AudioItem when no info was fetched. Only editPath and
 * editType come from the item, and the title, artist, album and description start as empty
 * strings.
 */
package com.ixlerel.dev12180.app159317;

final class Audioplayer_1580961602_ce2d1472b3_ShowEmptyTrackInfoTask implements Runnable
{
	final Audioplayer_1580961602_ce2d1472b3 outer;
	final AudioItem audioItem;
	
	Audioplayer_1580961602_ce2d1472b3_ShowEmptyTrackInfoTask(Audioplayer_1580961602_ce2d1472b3 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1580961602_ce2d1472b3.access$5300(outer);
		Audioplayer_1580961602_ce2d1472b3.access$5500(outer);
		
		outer.editPath = audioItem.path;
		outer.editTitle = "";
		outer.editArtist = "";
		outer.editAlbum = "";
		outer.editDescription = "";
		outer.editType = audioItem.type;
		
		Audioplayer_1580961602_ce2d1472b3.access$5100(outer);
		// editing is raised after access$5100 and just before showDialog(2), the same order the
		// loaded-info callback uses.
		outer.editing = true;
		outer.showDialog(2);        
	}
}
