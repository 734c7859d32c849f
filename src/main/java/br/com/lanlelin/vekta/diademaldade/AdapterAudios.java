/*
 * Backs a list of audio records held as Parse objects, showing each as a row with likes, views,
 * category, author, age and duration, and letting the user like or share approved entries. The
 * constructor loads category names and colors, builds one shared progress dialog and sorts the
 * list by the user's last saved ordering choice. The three sort methods reorder the same list the
 * adapter reads from. Sharing downloads the audio in the background, writes it to external storage
 * and passes that file to a send intent.
 */
package br.com.lanlelin.vekta.diademaldade;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterAudios extends BaseAdapter {

    /**
     * Typed as MainActivity rather than a plain Context because isOnline() is called on it before
     * liking or sharing.
     */
    MainActivity context;
    List<ParseObject> audios;
    String[] categorias;
    int[] colors;
    ProgressDialog progress;

    public AdapterAudios(MainActivity context, List<ParseObject> audios) {
        this.context = context;
        this.audios = audios;
        categorias = context.getResources().getStringArray(R.array.categorias);
        // Indexed by each record's "cat" value, in parallel with categorias, so cat 2 picks
        // categorias[2] and R.color.cat2; eight entries means "cat" must be 0 to 7.
        colors = new int[]{R.color.cat0,R.color.cat1,R.color.cat2,R.color.cat3,
                R.color.cat4,R.color.cat5,R.color.cat6,R.color.cat7};

        // One dialog shared by every share request; it cannot be cancelled, so only the download
        // callback's dismiss() calls close it.
        progress = new ProgressDialog(context);
        progress.setMessage("Aguarde...");
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        // Runs before the first getView, so the list first appears in the last saved order.
        ordenaByLastChoice();
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int position) {
        return audios.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever a sort method reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ParseObject audio = audios.get(position);

        ViewHolder holder;
        // A null convertView means no recycled row is available; the new row stores its ViewHolder
        // as its tag so later calls skip the findViewById lookups.
        if (convertView == null) {

            convertView = View.inflate(context, R.layout.item_song_list, null);
            holder = new ViewHolder();

            holder.imgPlay = convertView.findViewById(R.id.play);
            holder.txtDuration = convertView.findViewById(R.id.txtDuration);
            holder.txtLikes = convertView.findViewById(R.id.txtLikes);
            holder.txtViews = convertView.findViewById(R.id.txtViews);
            holder.txtDataPub = convertView.findViewById(R.id.txtDataPub);
            holder.txtCatName = convertView.findViewById(R.id.txtCatName);
            holder.imgLikes = convertView.findViewById(R.id.imgLikes);
            holder.imgShare = convertView.findViewById(R.id.imgShare);
            holder.txtAutor = convertView.findViewById(R.id.txtAutor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy is needed so the like listener can update this row's views.
        final ViewHolder finalHolder = holder;

        final boolean aprovado = audio.getBoolean("aprovado");
        String autor = audio.getString("autor");

        holder.txtLikes.setText(String.valueOf(audio.getInt("likes")));
        holder.txtViews.setText(String.valueOf(audio.getInt("views")));
        holder.txtCatName.setText("::"+categorias[audio.getInt("cat")].toUpperCase());
        holder.txtCatName.setTextColor(context.getResources().getColor(colors[audio.getInt("cat")]));
        // A null or whitespace-only author shows as "Anônimo".
        holder.txtAutor.setText(autor==null || autor.trim().equals("") ? "Anônimo" : autor);

        if (Util.isAudioLike(audio.getObjectId())) {
            holder.imgLikes.setImageDrawable( ResourcesCompat.getDrawable(context.getResources(), R.drawable.likes_on, null) );
        } else {
            holder.imgLikes.setImageDrawable( ResourcesCompat.getDrawable(context.getResources(), R.drawable.likes, null) );
        }

        if (aprovado) {
            holder.imgPlay.setBackgroundResource(R.drawable.play6);
            holder.txtDuration.setTextColor(context.getResources().getColor(R.color.colorAccent));
            // Repeats the category color from the earlier line so a recycled row that last showed
            // an unapproved item gets its color back.
            holder.txtCatName.setTextColor(context.getResources().getColor(colors[audio.getInt("cat")]));
        } else {
            holder.imgPlay.setBackgroundResource(R.drawable.play6_off);
            holder.txtDuration.setTextColor(context.getResources().getColor(R.color.gray));
            holder.txtCatName.setTextColor(context.getResources().getColor(R.color.gray));
        }

        holder.txtDataPub.setText(UtilData.getTimeAgo(audio.getCreatedAt()));
        holder.txtDuration.setText(audio.getString("duration"));

        holder.imgLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Like counts only for an approved audio that this device has not liked yet, and
                // only while online; otherwise the click does nothing.
                if (aprovado) {
                    if (!Util.isAudioLike(audio.getObjectId()) && context.isOnline()) {
                        // Bumps the shown count by parsing the current label, e.g. "4" becomes
                        // "5", without waiting for the server.
                        finalHolder.txtLikes.setText(String.valueOf(Integer.parseInt(finalHolder.txtLikes.getText().toString()) + 1));
                        finalHolder.imgLikes.setImageDrawable(context.getResources().getDrawable(R.drawable.likes_on));
                        // Recorded locally before the save, so a second click fails the
                        // isAudioLike check even if the background save has not finished.
                        Util.addAudioLike(audio.getObjectId());

                        audio.increment("likes");
                        audio.saveInBackground();
                    }
                }
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (aprovado) shareAudio(audio);
            }
        });

        // Runs after the category name was set, so for unapproved items this text replaces it.
        if (!aprovado) {
            holder.txtCatName.setText("Aguardando aprovação");
        }

        return convertView;
    }

    private void shareAudio(final ParseObject audio) {

        // When offline the share is silently skipped and no dialog appears.
        if (context.isOnline()) {
            progress.show();
            ParseFile parseFile = audio.getParseFile("audiofile");

            String  outputDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // A fixed file name, so each share overwrites the file written by the previous one.
            final File song = new File (outputDir, "share.mp3");

            // The callback may run after the user has scrolled, so it works only with the captured
            // audio and file rather than with the row.
            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {

                    try{
                        if (e == null) {

                            FileOutputStream fos = new FileOutputStream(song.getPath());
                            try {
                                fos.write(data);
                            } finally {
                                fos.close();
                            }

                            shareAudioWhatsapp(song.getPath());

                        } else {
                            Toast.makeText(context, "Erro ao tentar compartilhar audio: "+e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        // Dismissed on both the success and the Parse-error branch; the catch
                        // below covers write or intent failures so the non-cancellable dialog
                        // never stays open.
                        progress.dismiss();
                    } catch (Exception exception) {
                        progress.dismiss();
                        Toast.makeText(context, "Falha ao tentar compartilhar audio.", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    private void shareAudioWhatsapp(String path) {

        // Builds a file-scheme Uri to the file just written, passed as the stream extra.
        Uri audio = Uri.fromFile(new File(path));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/mp3");
        share.putExtra(Intent.EXTRA_STREAM, audio);
        // Limiting the intent to one package means the chooser lists only that app; if it is
        // absent, startActivity throws and the toast below is shown.
        share.setPackage("com.whatsapp"); //package name for whatsapp is "com.whatsapp"

        try {
            context.startActivity(Intent.createChooser(share, "Compartilhar audio"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Whatsapp não instalado.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches one row's child views; stored as the row's tag and reused whenever that row view is
     * recycled.
     */
    static class ViewHolder {
        public ImageView imgPlay;
        public TextView txtDuration;
        public TextView txtLikes;
        public TextView txtViews;
        public TextView txtDataPub;
        public TextView txtCatName;
        public ImageView imgLikes;
        public ImageView imgShare;
        public TextView txtAutor;
    }

    public void ordenaByLastChoice() {

        // The saved choice maps 0 to newest, 1 to most liked and 2 to most played; any other value
        // falls back to newest. None of the sort methods calls notifyDataSetChanged.
        int item = Util.getPrefsLastChoice();
        switch (item) {
            case 0: ordenaMaisRecentes();
                break;
            case 1: ordenaMaisCurtidos();
                break;
            case 2: ordenaMaisEscutados();
                break;
            default:
                ordenaMaisRecentes();
        }
    }

    // The synchronized wrapper is backed by audios, so sorting it reorders audios in place.
    public void ordenaMaisRecentes() {

        List<ParseObject> novaLista = Collections.synchronizedList(audios);
        Collections.sort(novaLista, new Comparator<ParseObject>() {
            public int compare (ParseObject a, ParseObject b) {

                int i = 0;
                try {
                    Long timeALong = a.getCreatedAt().getTime();
                    Long timeBLong = b.getCreatedAt().getTime();
                    // Comparing b to a gives descending order: an item created later sorts first.
                    i = (timeBLong).compareTo(timeALong);
                } catch (NumberFormatException e) {}
                return i;
            }
        });
    }

    public void ordenaMaisCurtidos() {

        List<ParseObject> novaLista = Collections.synchronizedList(audios);
        Collections.sort(novaLista, new Comparator<ParseObject>() {
            public int compare (ParseObject a, ParseObject b) {

                int i = 0;
                try {
                    int likesA = a.getInt("likes");
                    int likesB = b.getInt("likes");
                    // Descending by likes: with a at 5 and b at 3 the result is -2, so a comes
                    // first.
                    i = likesB - likesA;
                } catch (NumberFormatException e) {}
                return i;
            }
        });
    }

    public void ordenaMaisEscutados() {

        List<ParseObject> novaLista = Collections.synchronizedList(audios);
        Collections.sort(novaLista, new Comparator<ParseObject>() {
            public int compare (ParseObject a, ParseObject b) {

                int i = 0;
                try {
                    int viewsA = a.getInt("views");
                    int viewsB = b.getInt("views");
                    // Same descending rule as for likes, applied to the "views" counter.
                    i = viewsB - viewsA;
                } catch (NumberFormatException e) {}
                return i;
            }
        });
    }
}
