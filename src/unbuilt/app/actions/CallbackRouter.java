// Moved unchanged from src/main/java/app/actions/CallbackRouter.java (lines 37, 46-190, 197-288): datatransport/androidx.work internals (CctTransportBackend.doSend, the no-backup SQLite open-helper factory, SQLiteEventStore critical sections) behind the T0.b_2/j0.b_2 interfaces; no app path reaches them.
public final class CallbackRouter implements p1.b_2, T0.b_2, j0.b_2, c.b_2 {

   /**
    * Posts the request body as gzip-compressed JSON and turns the outcome into a status, an
    * optional redirect URL and a wait time. Connect failures become 500 and encoding or write
    * failures become 400 without throwing. Failures while reading the response are thrown.
    */
   public J0.b_2 sendRequest(B0.m_2 request) throws IOException {
      J0.c_2 options = (J0.c_2)this.owner;
      URL url = (URL)request.d_2;
      String tag = "TRuntime." + "CctTransportBackend";
      if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
         android.util.Log.i(tag, String.format("Making request to: %s", url));
      }
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      // The connect timeout is fixed at 30 s, while the read timeout comes from the options.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(options.g_2);
      connection.setDoOutput(true);
      // Redirects are not followed here: a 301, 302 or 307 goes back to the caller along with its
      // Location.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
      // This header must match the GZIPOutputStream wrapping below, or the server cannot decode
      // the body.
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = (String)request.f;
      // The key header is sent only when a key is set.
      if (apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }
      // The nested try blocks close the gzip stream, then the socket stream. A close failure is
      // attached as suppressed, so the first exception is the one thrown.
      try {
         OutputStream outputStream = connection.getOutputStream();
         try {
            GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
            try {
               C.g encoderConfig = options.a;
               K0.i_2 body = (K0.i_2)request.e;
               BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipStream));
               V1.d opts = (V1.d)encoderConfig.d;
               V1.e_2 writer2 = new V1.e_2(writer, opts.a, opts.b, opts.c, opts.d);
               writer2.e(body);
               // Flushing the writer pushes its buffered characters into the gzip stream. Closing
               // the gzip stream later does not flush this writer, so the body would be cut short
               // without it.
               writer2.g();
               writer2.b.flush();
            } catch (Throwable th) {
               try {
                  gzipStream.close();
               } catch (Throwable th1) {
                  th.addSuppressed(th1);
               }
               throw th;
            }
            gzipStream.close();
         } catch (Throwable th2) {
            if (outputStream != null) {
               try {
                  outputStream.close();
               } catch (Throwable th3) {
                  th2.addSuppressed(th3);
               }
            }
            throw th2;
         }
         if (outputStream != null) {
            outputStream.close();
         }
      } catch (ConnectException | UnknownHostException connectException) {
         v0_2.m("CctTransportBackend", "Couldn't open connection, returning with 500", connectException);
         return new J0.b_2(500, null, 0L);
      } catch (T1.b_2 | IOException e) {
         v0_2.m("CctTransportBackend", "Couldn't encode request, returning with 400", e);
         return new J0.b_2(400, null, 0L);
      }
      int responseCode = connection.getResponseCode();
      String tag2 = "TRuntime." + "CctTransportBackend";
      if (android.util.Log.isLoggable(tag2, android.util.Log.INFO)) {
         android.util.Log.i(tag2, String.format("Status Code: %d", Integer.valueOf(responseCode)));
      }
      v0_2.h("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
      v0_2.h("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
      // A redirect with no Location header makes new URL throw, and the exception leaves this
      // method.
      if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
         String newLocation = connection.getHeaderField("Location");
         return new J0.b_2(responseCode, new URL(newLocation), 0L);
      }
      // Any other non-200 code is returned with no wait, and the body is not read.
      if (responseCode != 200) {
         return new J0.b_2(responseCode, null, 0L);
      }
      InputStream inputStream = connection.getInputStream();
      J0.b_2 out;
      try {
         // The body is decompressed only when the server says it is gzip, since asking for gzip
         // does not guarantee it.
         InputStream maybeGzip = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
         try {
            long waitMillis = K0.n_2.a(new BufferedReader(new InputStreamReader(maybeGzip))).a;
            out = new J0.b_2(responseCode, null, waitMillis);
         } catch (Throwable th4) {
            if (maybeGzip != null) {
               try {
                  maybeGzip.close();
               } catch (Throwable th5) {
                  th4.addSuppressed(th5);
               }
            }
            throw th4;
         }
         if (maybeGzip != null) {
            maybeGzip.close();
         }
      } catch (Throwable th6) {
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Throwable th7) {
               th6.addSuppressed(th7);
            }
         }
         throw th6;
      }
      if (inputStream != null) {
         inputStream.close();
      }
      return out;
   }

   @Override
   public j0.c_2 a(j0.a_2 configuration) {
      Context context = (Context)this.owner;
      String name = configuration.b;
      B.d callback = configuration.c;
      R2.g.e(callback, "callback");
      if (name == null || name.length() == 0) {
         throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
      }
      return new k0.g(context, name, callback, true, true);
   }

   @Override
   public Object c() {
      switch (this.kind) {
         // Reads every dropped-event row inside one transaction. The callback fills the map and
         // the builder while the cursor is walked.
         case 7: {
            S0.i_2 executor = (S0.i_2)((S0.c_2)this.owner);
            executor.getClass();
            B0.i_2 builder2 = new B0.i_2();
            builder2.c = null;
            builder2.d = new ArrayList();
            builder2.e = null;
            builder2.f = "";
            HashMap mutationEventCountMap = new HashMap();
            SQLiteDatabase db = executor.a();
            db.beginTransaction();
            O0.a_2 droppedEvents;
            try {
               Cursor cursor = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]);
               droppedEvents = (O0.a_2)S0.i_2.n(cursor, new Q0.a_2(executor, mutationEventCountMap, builder2, 3));
               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
            return droppedEvents;
         }
         case 8: {
            S0.i_2 executor2 = (S0.i_2)((S0.d)this.owner);
            // The cutoff is the current clock minus the d value of f.
            long timeWindowMs = executor2.d.c() - executor2.f.d;
            return (Integer)executor2.d(new S0.f_2(executor2, timeWindowMs));
         }
         case 9: {
            // Clears the dropped-event counts and stamps the upload time in one transaction, so
            // either both change or neither does.
            S0.i_2 executor3 = (S0.i_2)((R0.k_2)this.owner).i;
            SQLiteDatabase writable = executor3.a();
            writable.beginTransaction();
            try {
               SQLiteStatement deleteStatement = writable.compileStatement("DELETE FROM log_event_dropped");
               deleteStatement.execute();
               String updateQuery = "UPDATE global_log_event_state SET last_metrics_upload_ms=" + executor3.d.c();
               SQLiteStatement updateStatement = writable.compileStatement(updateQuery);
               updateStatement.execute();
               writable.setTransactionSuccessful();
            } finally {
               writable.endTransaction();
            }
            return null;
         }
         default: {
            R0.l_2 retryTask = (R0.l_2)this.owner;
            SQLiteDatabase db2 = ((S0.i_2)retryTask.b).a();
            db2.beginTransaction();
            ArrayList arrayList;
            try {
               // DISTINCT keeps a context that has many events to a single row. Contexts with no
               // events are left out.
               String sql = "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id";
               Cursor cursor2 = db2.rawQuery(sql, new String[0]);
               try {
                  arrayList = new ArrayList();
                  while (cursor2.moveToNext()) {
                     B0.m_2 builder = L0.j_2.a();
                     builder.x(cursor2.getString(1));
                     builder.f = V0.a_2.b(cursor2.getInt(2));
                     byte[] extras = null;
                     String base64extras = cursor2.getString(3);
                     // A null extras column stays null rather than decoding to an empty array.
                     if (base64extras != null) {
                        extras = android.util.Base64.decode(base64extras, android.util.Base64.DEFAULT);
                     }
                     builder.e = extras;
                     arrayList.add(builder.a());
                  }
               } finally {
                  // The cursor is closed before the commit, and scheduling happens after the
                  // transaction ends.
                  cursor2.close();
               }
               db2.setTransactionSuccessful();
            } finally {
               db2.endTransaction();
            }
            for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
               L0.j_2 context = (L0.j_2)it.next();
               retryTask.c.a(context, 1, false);
            }
            return null;
         }
      }
   }

// Moved unchanged from CallbackRouter.onPurchasesUpdated (code 7 branch): the inlined internals of
// BillingClient.queryPurchasesAsync(INAPP, listener); the app now makes that public call instead.
                  G0.r_2 runnableTask = new G0.r_2(client, callback);
                  G0.p_2 fallbackTask = new G0.p_2(client, callback, 1);
                  // The query runs as a task with a 30 s limit. If it cannot be scheduled (null
                  // result), the handler is called at once with the client's result.
                  if (G0.c_2.g(runnableTask, 30000L, fallbackTask, client.r(), client.f()) == null) {
                     G0.g result2 = client.u();
                     client.y(25, 9, result2);
                     BillingResultHandler.onPurchasesResponse(result2, com.google.android.gms.internal.play_billing.x_2.g);
                  }
