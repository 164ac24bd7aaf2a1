/*
 * Writes requests and responses to hex-format streams and reads them back. Writing wraps the
 * output in a HexSerializer, begins a Packer on it, pushes the object through the subclass's
 * mapper and commits. Reading begins an Unpacker on a HexUnserializer and decodes with the
 * matching mapper. Subclasses supply only the two mappers.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.remote.Producer;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.serialize.Unserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hex格式(版本1)数据生产者。请确保本实例是线程安全的。
 */
public abstract class HexProducer implements Producer {

	protected HexProducer() {
	}

	/** 获取请求映像者。 */
	protected abstract Mapper<Request> getRequestMapper();

	/** 获取响应映像者。 */
	protected abstract Mapper<Response> getResponseMapper();

	/**
	 * The value 1 identifies this hex format, version 1, to code that picks a producer by
	 * serialize type.
	 */
	@Override
	public int getSerializeType() {
		return 1;
	}

	@Override
	public Response fetchResponse(InputStream in) throws IOException {
		Unserializer unserializer = new HexUnserializer(in);
		// begin must come before get so that the unpacker reads from this input stream.
		Unpacker unpacker = Unpacker.getInstance();
		unpacker.begin(unserializer);
		return unpacker.get(getResponseMapper());
	}

	@Override
	public void make(Request request, OutputStream out) throws IOException {
		Serializer serializer = new HexSerializer(out);
		Packer packer;
		packer = Packer.getInstance();
		packer.begin(serializer);
		packer.push(request, this.getRequestMapper());
		// commit ends the packing session opened by begin on this serializer.
		packer.commit();
		packer = null;
		serializer = null;
	}

	@Override
	public void make(Response response, OutputStream out) throws IOException {
		Serializer serializer = new HexSerializer(out);
		Packer packer;
		packer = Packer.getInstance();
		packer.begin(serializer);
		packer.push(response, this.getResponseMapper());
		packer.commit();
		packer = null;
		serializer = null;
	}

	@Override
	public Request fetchRequest(InputStream in) throws IOException {
		// Mirrors fetchResponse but decodes with the request mapper.
		Unserializer unserializer = new HexUnserializer(in);
		Unpacker unpacker = Unpacker.getInstance();
		unpacker.begin(unserializer);
		return unpacker.get(getRequestMapper());
	}
}
