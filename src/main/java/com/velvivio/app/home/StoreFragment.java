/*
 * Shows the store as one flat list: each comic is a heading row followed by its product rows.
 * Tapping a product opens its page in a browser. The fragment keeps the latest non-empty comics
 * event and the latest non-empty products event. Once both are present, it rebuilds the list
 * whenever either one arrives. onStart asks both caches to load and attaches the header.
 */
package com.velvivio.app.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivio.app.Fragment;
import com.velvivio.app.R;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Product;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Products;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.ListBackedAdapter;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends Fragment implements Bus.Subscribe.ProductsLoaded,
    Bus.Subscribe.ComicsLoaded {
  private ListView list;
  private View header;
  private Adapter adapter;

  /**
   * Both stay null until a non-empty event of their kind arrives. Until then displayProducts does
   * nothing.
   */
  private Bus.ComicsLoaded comics;
  private Bus.ProductsLoaded products;

  /**
   * displayProducts sets exactly one of the two fields: comic for a heading row, product for a
   * product row.
   */
  private static class ComicOrProduct {
    final Comic comic;
    final Product product;

    private ComicOrProduct(Comic comic, Product product) {
      this.comic = comic;
      this.product = product;
    }
  }

  public static StoreFragment newInstance() {
    StoreFragment fragment = new StoreFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new Adapter(getActivity(), new ArrayList<>());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_store, container, false);
    list = (ListView) v.findViewById(R.id.productsList);
    list.setEmptyView(v.findViewById(R.id.empty));
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> {
      // Heading rows are disabled (see isEnabled), so a clicked row is always a product row and
      // product is set.
      Uri uri = Uri.parse(adapter.getTypedItem(position).product.getPage());
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // startActivity throws ActivityNotFoundException, a RuntimeException, when no app can view
      // the URI. That case shows a toast instead of crashing.
      try {
        startActivity(intent);
      } catch (RuntimeException e) {
        e.printStackTrace();
        Toast.makeText(getActivity(), "No browser found, sorry!  I'll fix this eventually.",
            Toast.LENGTH_LONG).show();
      }
    });
    header = inflater.inflate(R.layout.store_header, null, false);

    return v;
  }

  @Override public void onStart() {
    super.onStart();
    Comics.cache()
        .load();
    Products.cache()
        .load();
    setHeader(header);
  }

  @Subscribe @Override public void onComicsLoaded(Bus.ComicsLoaded event) {
    // An empty event does not replace data already held, but the list is still redrawn from what
    // is kept.
    if (!event.comics.isEmpty()) {
      comics = event;
    }
    displayProducts();
  }

  @Subscribe @Override public void onProductsLoaded(Bus.ProductsLoaded event) {
    if (!event.products.isEmpty()) {
      products = event;
    }
    displayProducts();
  }

  private void displayProducts() {
    // If products arrive first, nothing shows until comics arrive. From then on, each event of
    // either kind rebuilds the list.
    if (comics != null && products != null) {
      List<ComicOrProduct> contents = new ArrayList<>();
      // Flattens groups in the order returned. Comic A with products p1 and p2, then comic B with
      // p3, gives rows A, p1, p2, B, p3.
      for (Bus.ProductsLoaded.GroupedProducts c : products.visibleProductsByComicAndName(
          comics.visibleComicsByName())) {
        contents.add(new ComicOrProduct(c.comic, null));
        for (Product p : c.products) {
          contents.add(new ComicOrProduct(null, p));
        }
      }
      adapter.updateContents(contents);
    }
  }

  private static class Adapter extends ListBackedAdapter<ComicOrProduct> {
    Adapter(Context context, List<ComicOrProduct> contents) {
      super(context, contents);
    }

    @Override public int getItemViewType(int position) {
      ComicOrProduct cop = getTypedItem(position);
      // Type 0 is a heading and type 1 is a product. getViewTypeCount must return the same count,
      // so that each convertView matches its row's layout.
      return cop.comic != null ? 0 : 1;
    }

    @Override public int getViewTypeCount() {
      return 2;
    }

    @Override public boolean areAllItemsEnabled() {
      // Headings are disabled, so the list asks isEnabled() before it selects or clicks a row.
      return false;
    }

    @Override public boolean isEnabled(int position) {
      return getItemViewType(position) == 1;
    }

    @Nullable @Override public View getView(int position, View convertView, ViewGroup parent) {
      ComicOrProduct cop = getTypedItem(position);
      return cop.comic != null ? getComicView(cop.comic, convertView, parent)
          : getProductView(cop.product, convertView, parent);
    }

    @Override public long getItemId(int position) {
      ComicOrProduct item = getTypedItem(position);
      // The high bit marks the row kind, so a comic and a product with the same id get different
      // row IDs. For id 5, a comic gives 0x100005 and a product gives 0x200005. This holds while
      // ids stay below 0x100000.
      return item.comic != null ? 0x100000L | item.comic.getId()
          : 0x200000L | item.product.getId();
    }

    @Override public boolean hasStableIds() {
      // The list may keep row state by these IDs across updateContents.
      return true;
    }

    private View getComicView(Comic comic, View convertView, ViewGroup parent) {
      View v = convertView;
      ComicHolder holder;
      // A convertView of this type already holds a ComicHolder in its tag, so only new views are
      // inflated and searched.
      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.cell_products_list_comic, parent, false);
        holder = new ComicHolder(v);
        v.setTag(holder);
      } else {
        holder = (ComicHolder) v.getTag();
      }
      holder.title.setText(comic.getTitle());
      return v;
    }

    private View getProductView(Product product, View convertView, ViewGroup parent) {
      View v = convertView;
      ProductHolder holder;
      if (v == null) {
        v = LayoutInflater.from(getContext())
            .inflate(R.layout.cell_products_list_product, parent, false);
        holder = new ProductHolder(v);
        v.setTag(holder);
      } else {
        holder = (ProductHolder) v.getTag();
      }
      holder.title.setText(product.getTitle());
      // A recycled row could still show the previous product's picture, so it is cleared before
      // the new image loads.
      holder.image.setImageBitmap(null);
      Picasso.with(getContext())
              .load(product.getImageUri())
              .into(holder.image);
      return v;
    }

    private static class ComicHolder {
      TextView title;

      private ComicHolder(View v) {
        title = (TextView) v.findViewById(R.id.title);
      }
    }

    private static class ProductHolder {
      ImageView image;
      TextView title;

      ProductHolder(View v) {
        image = (ImageView) v.findViewById(R.id.image);
        title = (TextView) v.findViewById(R.id.title);
      }
    }
  }
}
