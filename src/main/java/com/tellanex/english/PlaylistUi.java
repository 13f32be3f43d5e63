/*
 * Builds the three playlist screens: the library list, a playlist's detail page and the editor.
 * The editor works on a Draft kept in activity.playlistDraft. editor() reconciles that draft with
 * the store's articles and builds the views. Every check or move rebuilds the rows through
 * renderRows(), which ends in updateSave(). save() writes the selected ids in draft order to the
 * store, clears the draft, asks a running PlaybackService to reconcile and opens the saved list.
 * refresh() re-renders when the store's playlist revision differs from the value captured at
 * construction.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The view fields stay null until editor() assigns them, so updateSave() and renderRows() return
 * early on the library and detail pages.
 */
final class PlaylistUi {
    final MainActivity activity;
    EditText nameInput;
    LinearLayout rows;
    Button saveButton;
    TextView selectedCount;
    /**
     * Snapshot of the store's playlist revision when this instance was built; only refresh()
     * compares against it.
     */
    final int revision;

    PlaylistUi(MainActivity activity){
        this.activity=activity;
        revision=((java.util.concurrent.atomic.AtomicInteger)activity.app.store.playlistRevision).get();
    }

    /**
     * When there are no playlists, this shows a prompt and returns early, so the bottom "new
     * playlist" button is only added when at least one list exists.
     */
    static void library(MainActivity activity){List<Playlist> lists=activity.app.store.playlists();if(lists.isEmpty()){activity.gap(activity.content,28);activity.content.addView(activity.bold("把想听的文章放在一起",21,0xff13232b));activity.gap(activity.content,12);activity.content.addView(activity.text("点右上角 ＋，创建你的播放列表。",15,0xff7b8594));return;}
        // The delete item looks the playlist up by id again when tapped, so it passes the store's
        // current object rather than the one captured for this row.
        for(Playlist pl:lists){LinearLayout row=activity.card(activity.content);LinearLayout r=activity.row();LinearLayout copy=activity.column();UiIcon cover=new UiIcon(activity,"list",0xff0ab58e);cover.setBackground(activity.shape(0xffe8f8f3,14));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(activity.dp(58),activity.dp(58));cp.rightMargin=activity.dp(14);r.addView(cover,cp);TextView title=activity.bold(pl.name,20,0xff13232b);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(title);activity.gap(copy,6);copy.addView(activity.text(pl.articleIds.size()+" 篇文章",14,0xff7b8594));r.addView(copy,new LinearLayout.LayoutParams(0,-2,1));UiIcon more=new UiIcon(activity,"more",0xff7b8594);more.action("播放列表操作："+pl.name,()->{PopupMenu menu=new PopupMenu(activity,more);menu.getMenu().add("编辑列表").setOnMenuItemClickListener(item->{activity.editPlaylist(pl.id);return true;});menu.getMenu().add("删除列表").setOnMenuItemClickListener(item->{activity.confirmDeletePlaylist(activity.app.store.playlist(pl.id));return true;});menu.show();});
            r.addView(more,new LinearLayout.LayoutParams(activity.dp(44),activity.dp(48)));row.addView(r);row.setContentDescription("打开播放列表 "+pl.name);row.setFocusable(true);row.setOnClickListener(x->activity.openPlaylist(pl.id));}
        // A null id asks editPlaylist for a new, unsaved draft.
        activity.gap(activity.content,10);activity.addButton(activity.content,"＋ 新建播放列表",false,()->activity.editPlaylist(null));
    }
    /**
     * Edit mode is chosen by page name; in view mode an edit button opens the current playlistId,
     * and in edit mode a blank 48dp view balances the back icon so the centred title stays
     * centred.
     */
    void header(){boolean edit=activity.page.equals("playlistEdit");LinearLayout h=activity.row();h.setPadding(activity.dp(8),activity.dp(8),activity.dp(12),activity.dp(8));UiIcon back=new UiIcon(activity,"back",0xff13232b);back.action("返回",this::back);h.addView(back,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));if(edit&&(activity.playlistDraft==null||activity.playlistDraft.id==null)){}TextView t=EchoUi.eyebrow(activity,"ECHO PLAYLIST");t.setGravity(Gravity.CENTER);h.addView(t,new LinearLayout.LayoutParams(0,-2,1));if(!edit){Button edit2=activity.button("编辑",false,()->activity.editPlaylist(activity.playlistId));h.addView(edit2,new LinearLayout.LayoutParams(activity.dp(64),activity.dp(44)));}else h.addView(new View(activity),new LinearLayout.LayoutParams(activity.dp(48),1));activity.root.addView(h);}
    /**
     * The draft id is read before the draft is dropped; an existing playlist that still exists
     * returns to its detail page, while a new or deleted one falls back to the library's playlists
     * tab.
     */
    void back(){String draftId=(activity.page.equals("playlistEdit")&&activity.playlistDraft!=null)?activity.playlistDraft.id:null;activity.playlistDraft=null;if(draftId!=null&&activity.app.store.playlist(draftId)!=null)activity.openPlaylist(draftId);else{activity.libraryTab="playlists";activity.page="library";activity.render();}}

    /**
     * Row numbers use Locale.US "%02d", so index 0 shows "01" and index 11 shows "12"; tapping a
     * row sets readerPlaylistId so the reader opens the article in the context of this list.
     */
    void detail(){Playlist pl=activity.app.store.playlist(activity.playlistId);if(pl==null){activity.content.addView(activity.text("列表已不存在",17,0xff7b8594));return;}activity.content.addView(activity.bold(pl.name,28,0xff13232b));activity.gap(activity.content,10);activity.content.addView(activity.text(pl.articleIds.size()+" 篇文章 · 列表循环",14,0xff7b8594));activity.gap(activity.content,24);List<Article> list=activity.app.store.playlistArticles(pl.id);for(int i=0;i<list.size();i++){Article x=list.get(i);LinearLayout r=activity.row();r.setPadding(0,activity.dp(18),0,activity.dp(18));TextView no=activity.text(String.format(Locale.US,"%02d",i+1),14,0xff7b8594);r.addView(no,new LinearLayout.LayoutParams(activity.dp(38),-2));ImageView cov=activity.app.covers.view(activity,x,52);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(activity.dp(52),activity.dp(56));cp.rightMargin=activity.dp(12);r.addView(cov,cp);TextView t=activity.bold(x.title,17,0xff13232b);r.addView(t,new LinearLayout.LayoutParams(0,-2,1));r.setContentDescription("阅读列表文章："+x.title);r.setFocusable(true);r.setOnClickListener(v->{activity.readerPlaylistId=pl.id;activity.articleId=x.id;activity.page="reader";activity.render();});activity.content.addView(r);divider(activity.content);}
        // The play button is disabled when the list resolves to no articles.
        activity.gap(activity.content,22);activity.content.addView(activity.text(list.isEmpty()?"列表里还没有文章，点右上角编辑添加。":"播完最后一篇，回到第一篇。",14,0xff7b8594));TextView hint=activity.text("只播放此列表中的 "+list.size()+" 篇文章",13,0xff7b8594);hint.setGravity(Gravity.CENTER);activity.bottom.addView(hint);activity.gap(activity.bottom,10);Button play=activity.button("播放列表",true,()->activity.playPlaylist(pl.id));play.setEnabled(!list.isEmpty());activity.bottom.addView(play,new LinearLayout.LayoutParams(-1,activity.dp(52)));}
    void editor(){Draft d=activity.playlistDraft;if(d==null){activity.content.addView(activity.text("请重新打开列表编辑",16,0xff7b8594));return;}
        // Drops draft ids whose articles are gone from the store, then appends any new articles to
        // the end of order, unselected; for example order [a,b] with store {b,c} becomes [b,c].
        List<Article> all=activity.app.store.all();Set<String> ids=new HashSet<>();for(Article x:all)ids.add(x.id);d.order.removeIf(id->!ids.contains(id));d.selected.retainAll(ids);for(Article x:all)if(!d.order.contains(x.id))d.order.add(x.id);
        // The name is capped at 60 characters, and each edit is written straight into the draft
        // before the save button is re-evaluated.
        activity.content.addView(activity.bold(d.id==null?"创建列表":"编辑列表",26,0xff13232b));activity.gap(activity.content,20);nameInput=activity.field(activity.content,"列表名称","给这份列表起个名字",d.name,false,1);nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});nameInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int p,int c,int a2){}public void onTextChanged(CharSequence s,int p,int b,int c){d.name=s.toString();updateSave();}public void afterTextChanged(Editable s){}});
        // The save button starts with empty text; renderRows() must run after rows and saveButton
        // exist, because it ends in updateSave(), which sets the label and enabled state.
        LinearLayout sectionRow=activity.row();sectionRow.addView(activity.bold("选择文章",17,0xff13232b),new LinearLayout.LayoutParams(0,-2,1));selectedCount=activity.text("",14,0xff0ab58e);sectionRow.addView(selectedCount);activity.content.addView(sectionRow);activity.gap(activity.content,8);activity.content.addView(activity.text("选择文章，使用右侧箭头调整播放顺序。",12,0xff7b8594));activity.gap(activity.content,8);rows=activity.column();activity.content.addView(rows);saveButton=activity.button("",true,this::save);activity.bottom.addView(saveButton,new LinearLayout.LayoutParams(-1,activity.dp(52)));renderRows();if(all.isEmpty()){activity.gap(activity.content,20);activity.content.addView(activity.text("先到全部文章中添加文章，再来创建播放列表。",15,0xff7b8594));}}
    /**
     * Saving needs a non-blank name and at least one selected article; a name of only spaces with
     * 3 selected leaves it disabled, and a new list reads "创建列表（3 篇）".
     */
    void updateSave(){if(saveButton==null||activity.playlistDraft==null)return;Draft d=activity.playlistDraft;int count=d.members().size();selectedCount.setText("已选 "+count+" 篇");saveButton.setText((d.id==null?"创建列表":"保存修改")+"（"+count+" 篇）");saveButton.setEnabled(!d.name.trim().isEmpty()&&count>0);}
    /**
     * Rebuilds every row from draft order, iterating a copy. Arrow state comes from the position
     * among selected members: with members [a,b,c], a has no up, c has no down, and an unselected
     * article (position -1) has both disabled. The checkbox is moved to the front of the row, and
     * a check change updates the selection and rebuilds all rows.
     */
    void renderRows(){if(rows==null||activity.playlistDraft==null)return;Draft d=activity.playlistDraft;rows.removeAllViews();for(String id:new ArrayList<>(d.order)){Article x=activity.app.store.get(id);if(x==null)continue;LinearLayout row=activity.row();row.setPadding(0,activity.dp(10),0,activity.dp(10));row.setMinimumHeight(activity.dp(64));TextView title=activity.text(x.title,16,0xff13232b);title.setMaxLines(3);title.setEllipsize(TextUtils.TruncateAt.END);row.addView(title,new LinearLayout.LayoutParams(0,-2,1));CheckBox check=new CheckBox(activity);check.setButtonTintList(ColorStateList.valueOf(0xff0ab58e));check.setChecked(d.selected.contains(id));check.setContentDescription("选择文章："+x.title);row.addView(check,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));LinearLayout arrows=activity.row();UiIcon up=new UiIcon(activity,"up",0xff7b8594),down=new UiIcon(activity,"down",0xff7b8594);up.action("上移："+x.title,()->move(id,-1));down.action("下移："+x.title,()->move(id,1));arrows.addView(up,new LinearLayout.LayoutParams(activity.dp(40),activity.dp(48)));arrows.addView(down,new LinearLayout.LayoutParams(activity.dp(40),activity.dp(48)));row.addView(arrows);int pos=d.members().indexOf(id);up.setEnabled(pos>0);down.setEnabled(pos>=0&&pos<d.members().size()-1);up.setAlpha(up.isEnabled()?1:.25f);down.setAlpha(down.isEnabled()?1:.25f);row.removeView(check);row.addView(check,0);check.setOnCheckedChangeListener((b,checked)->{if(checked)d.selected.add(id);else d.selected.remove(id);renderRows();});title.setOnClickListener(v->check.toggle());row.setBackground(activity.shape(0xfff4f6f8,16));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=activity.dp(10);rows.addView(row,p);} 
        updateSave();
    }
    /**
     * Swaps the article with its neighbour among selected members inside the full order, stepping
     * over unselected ids: with order [a,x,b] and selection {a,b}, move(b,-1) swaps positions 2
     * and 0, giving [b,x,a]. Moves past either end do nothing.
     */
    void move(String id,int delta){Draft d=activity.playlistDraft;if(d==null)return;List<String> members=d.members();int index=members.indexOf(id),target=index+delta;if(index<0||target<0||target>=members.size())return;Collections.swap(d.order,d.order.indexOf(id),d.order.indexOf(members.get(target)));renderRows();}
    /**
     * Offers only the directions that are possible; deltas runs parallel to labels and is indexed
     * by the chosen item. The click handler checks that the draft is still current and recomputes
     * positions, since the selection may have changed while the dialog was open.
     */
    void moveMenu(String id){Draft d=activity.playlistDraft;if(d==null)return;List<String> members=d.members();int index=members.indexOf(id);if(index<0)return;List<String> labels=new ArrayList<>();List<Integer> deltas=new ArrayList<>();if(index>0){labels.add("上移");deltas.add(-1);}if(index<members.size()-1){labels.add("下移");deltas.add(1);}if(labels.isEmpty())return;new AlertDialog.Builder(activity).setTitle("调整顺序").setItems(labels.toArray(new String[0]),(dialog,which)->{if(activity.playlistDraft!=d)return;List<String> current=d.members();int from=current.indexOf(id),to=from+deltas.get(which);if(from>=0&&to>=0&&to<current.size()){Collections.swap(d.order,d.order.indexOf(id),d.order.indexOf(current.get(to)));renderRows();}}).show();}
    /**
     * The draft is cleared only after the store accepts it; on an exception the draft stays and
     * the error text is shown.
     */
    void save(){Draft d=activity.playlistDraft;if(d==null)return;try{Playlist saved=activity.app.store.savePlaylist(d.id,d.name,d.members());activity.playlistDraft=null;PlaybackService service=PlaybackService.instance;if(service!=null)service.reconcilePlaylist();activity.openPlaylist(saved.id);activity.toast("列表已保存");}catch(Exception e){activity.message("未能保存列表",CloudClient.error(e));}}

    /**
     * Adds a full-width 1dp separator line.
     */
    void divider(LinearLayout p){View v=new View(activity);v.setBackgroundColor(0xffeaf0f3);p.addView(v,new LinearLayout.LayoutParams(-1,activity.dp(1)));}
    /**
     * Re-renders only while this instance is still the activity's playlist UI and the store
     * revision has moved on.
     */
    void refresh(){if(activity.playlistUi==this&&revision!=((java.util.concurrent.atomic.AtomicInteger)activity.app.store.playlistRevision).get())activity.render();}

    /** Editable playlist state; can be saved to and restored from a Bundle. */
    static final class Draft{
        /**
         * order holds every known article id in display order, selected or not; it fixes the
         * playlist order.
         */
        String id,name;final ArrayList<String> order=new ArrayList<>();
        /**
         * A LinkedHashSet keeps insertion order when copied into a Bundle; membership, not order,
         * is what it contributes.
         */
        final Set<String> selected=new LinkedHashSet<>();
        Draft(String id,String name){this.id=id;this.name=name;}
        Bundle save(){Bundle b=new Bundle();b.putString("id",id);b.putString("name",name);b.putStringArrayList("order",new ArrayList<>(order));b.putStringArrayList("selected",new ArrayList<>(selected));return b;}
        /**
         * A null bundle yields no draft; a missing name becomes "" so the trim in updateSave() has
         * a value to work on.
         */
        static Draft restore(Bundle b){if(b==null)return null;Draft d=new Draft(b.getString("id"),b.getString("name",""));ArrayList<String> order=b.getStringArrayList("order"),selected=b.getStringArrayList("selected");if(order!=null)d.order.addAll(order);if(selected!=null)d.selected.addAll(selected);return d;}
        /**
         * Returns the selected ids in the sequence of order; a selected id that is absent from
         * order is left out.
         */
        List<String> members(){List<String> out=new ArrayList<>();for(String id:order)if(selected.contains(id))out.add(id);return out;}
    }
}
