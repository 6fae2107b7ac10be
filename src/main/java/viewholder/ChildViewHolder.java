/*
 * A plain RecyclerView view holder for child rows that adds nothing to its base class.
 */
package viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
